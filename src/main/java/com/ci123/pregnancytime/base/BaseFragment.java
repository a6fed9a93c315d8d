/*
 * Fragment subclass with no members; it inherits all Fragment behaviour.
 */
package com.ci123.pregnancytime.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
