/*
 * Base fragment that caches the application and the host activity, each cast to the app's own
 * type, in onCreate for subclasses to use. Subclasses also implement the init-task and login
 * callbacks declared here.
 */
package com.zalnevia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.views.SplashScreen;

public abstract class AbstractZalneviaFragment extends Fragment
{
  protected ZalneviaApplication mApplication;
  protected ZalneviaActivity mActivity;
  /**
   * Neither field is assigned here, so a subclass must set mSplashScreen before hideSplash is
   * called.
   */
  protected SplashScreen mSplashScreen;
  protected PublicationsContent mContent;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mApplication = (ZalneviaApplication) getActivity().getApplication();
    mActivity = (ZalneviaActivity) this.getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Fragment's default returns no view, so subclasses must supply their layout.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  public void hideSplash()
  {
    mSplashScreen.Hide();
  }

  public abstract void onInitTaskFailed();

  public abstract void onInitTaskFinished();

  public abstract void userLoggedIn();

  public abstract void userLoggedOut();

}
