package com.norsato.android.fragment;

import android.support.v4.app.Fragment;

/**
 * The pattern detail panel. PatternManager only looks it up by its tag to close it.
 */
public class PatternDetailFragment extends Fragment {
}
