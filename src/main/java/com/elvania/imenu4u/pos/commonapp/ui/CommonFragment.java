package com.elvania.imenu4u.pos.commonapp.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Subclasses set rootView in onCreateView; appContext (the application context) is set on attach.
 */
public class CommonFragment extends Fragment {
	protected View rootView;
	protected Context appContext;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		appContext = context.getApplicationContext();
	}
}
