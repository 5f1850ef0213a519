package compat.kit.activity;

import android.view.View;

/**
 * Something whose views can be looked up by id. Every Activity already has this method, so an
 * activity only has to declare the interface (BaseActivity does) to be used as a ViewFinder.
 */
public interface ViewFinder {

    <T extends View> T findViewById(int id);
}
