/*
 * Base class for view holders: subclasses build their view in createView, and a new holder starts
 * with an empty title and a null view.
 */
package com.miverio.apps.share.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseView {

    public String title;
    public View view;


    public abstract View createView(LayoutInflater inflater, ViewGroup container);


    public BaseView() {
        title = "";
        view = null;
    }
}
