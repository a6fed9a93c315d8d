/*
 * Builds the list of picture urls from a static list in PostDetail, TimeAlbumDetail or TimeComment
 * chosen by "type", then opens a ViewPager on the tapped url's page. For type 2 a caption list is
 * built in step with urls, one caption per index. showPage reads urls and captions to set the
 * counter and caption for whichever page is current. If the tapped url is not in the chosen list,
 * both lists are replaced by that single picture.
 */
package com.ci123.pregnancytime.bigimg;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ci123.pregnancytime.PostDetail;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.TimeAlbumDetail;
import com.ci123.pregnancytime.TimeComment;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen picture. Extras: "url" (String) and "type" (int). Type 1 pages through
 * PostDetail.items, 2 through TimeAlbumDetail.bigPicList (with its content and date), 3 through
 * TimeComment.items; other types show the one picture. A tap closes it.
 */
public class ImageShow extends BaseActivity {
	private List<String> urls = new ArrayList<String>();
	private List<String> captions = new ArrayList<String>();
	private TextView num, caption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		String url = getIntent().getStringExtra("url");
		// With no "type" extra the default 0 picks no list, so the code below falls back to the
		// single picture.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			urls.addAll(PostDetail.items);
		} else if (type == 2) {
			urls.addAll(TimeAlbumDetail.bigPicList);
			// The caption lists may be shorter than bigPicList; a missing entry counts as "". E.g.
			// content "" with date "d" gives "d", while content "c" gives "c\nd".
			for (int i = 0; i < urls.size(); i++) {
				String content = i < TimeAlbumDetail.contentList.size() ? TimeAlbumDetail.contentList.get(i) : "";
				String date = i < TimeAlbumDetail.timeList.size() ? TimeAlbumDetail.timeList.get(i) : "";
				captions.add(content.length() > 0 ? content + "\n" + date : date);
			}
		} else if (type == 3) {
			urls.addAll(TimeComment.items);
		}
		// indexOf finds the first equal url, so if a url occurs twice the pager opens on its first
		// copy.
		int start = urls.indexOf(url);
		if (start < 0) {
			// captions is cleared too, so no type-2 caption is shown over a picture it does not
			// belong to.
			urls.clear();
			captions.clear();
			urls.add(url);
			start = 0;
		}

		num = (TextView) findViewById(R.id.image_num);
		caption = (TextView) findViewById(R.id.image_caption);
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A new TouchImageView per page; destroyItem removes it, so a page scrolled far
				// away is rebuilt and reloaded when it comes back.
				TouchImageView iv = new TouchImageView(ImageShow.this);
				ImageLoaderNew.getInstance(ImageShow.this).displayImage(urls.get(position), iv,
						R.drawable.post_image_default, false, false, 0);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// TouchImageView turns only a confirmed single tap into a click, so a
						// single tap closes the viewer while a double tap refits the picture
						// instead.
						finish();
					}
				});
				container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		pager.setCurrentItem(start);
		// Called directly so the counter and caption are set even when start is 0, where
		// setCurrentItem leaves the page unchanged.
		showPage(start);
	}

	private void showPage(int position) {
		// E.g. the third of five pictures shows "3/5"; a single picture shows no counter.
		num.setText(urls.size() > 1 ? (position + 1) + "/" + urls.size() : "");
		// Types 1 and 3 have no captions, so every position is past the end and the caption stays
		// hidden.
		if (position < captions.size() && captions.get(position).length() > 0) {
			caption.setText(captions.get(position));
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
		}
	}
}
