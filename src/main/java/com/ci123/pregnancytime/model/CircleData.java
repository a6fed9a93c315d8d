/*
 * Holds a fixed in-memory list of twelve Circle entries, built once in the constructor, and looks
 * them up by id. Both lookups scan the list from the front and compare ids with equals, so the
 * first match wins. A missing id yields -1 or null.
 */
package com.ci123.pregnancytime.model;

import java.util.ArrayList;
import java.util.List;

public class CircleData {
	 List<Circle> mCircles;
	 public CircleData(){
		 this.initData();
	 }
	 
	 public List<Circle> getData(){
		 return mCircles;
	 }
	 
	/**
	 * Returns the circle's index in the order initData added it, e.g. "10007" gives 1. A null pid
	 * throws only if the list is non-empty, since the first equals call is made on the element's
	 * id with pid as the argument.
	 */
	public int getPosition(String pid) {
		 for (int i=0;i<mCircles.size();i++) {
			 if (mCircles.get(i).getId().equals(pid)) {
				 return i;
			 }
		}
		 return -1;
	}
	
	public Circle getCircleById(String id) {
		for (int i = 0; i < mCircles.size(); i++) {
			if (mCircles.get(i).getId().equals(id)) {
				return mCircles.get(i);
			}
		}

		return null;
	}
	
	private void initData() {
		Circle circle1 = new Circle("10001", "十月怀胎");
		Circle circle2 = new Circle("10007", "育儿交流");
		Circle circle3 = new Circle("10002", "母乳喂养");
		Circle circle4 = new Circle("10015", "巧手DIY");
		Circle circle5 = new Circle("10003", "90后妈妈");
		Circle circle6 = new Circle("10004", "麻辣婆媳");
		Circle circle7 = new Circle("10005", "女人心情");
		Circle circle8 = new Circle("10006", "宝宝秀场");
		Circle circle9 = new Circle("10008", "夫妻情感");
		Circle circle10 = new Circle("10011", "美食厨房");
		Circle circle11 = new Circle("10013", "80后妈妈");
		Circle circle12 = new Circle("10014", "时尚丽人");

		mCircles = new ArrayList<Circle>();
		mCircles.add(circle1);
		mCircles.add(circle2);
		mCircles.add(circle3);
		mCircles.add(circle4);
		mCircles.add(circle5);
		mCircles.add(circle6);
		mCircles.add(circle7);
		mCircles.add(circle8);
		mCircles.add(circle9);
		mCircles.add(circle10);
		mCircles.add(circle11);
		mCircles.add(circle12);
	}
}
