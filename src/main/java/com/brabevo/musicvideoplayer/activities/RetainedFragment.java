package com.brabevo.musicvideoplayer.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;

/**
 * Headless fragment that survives configuration changes, letting its cache outlive an activity
 * restart.
 */
public class RetainedFragment extends Fragment {
  
  private final static String TAG = "RetainedFragment"; 

  // data object we want to retain
  public LruCache<String, Bitmap> mRetainedCache;
  
  /** Returns the retained fragment, adding it to the manager if not yet present. */
  public static RetainedFragment getInstance(FragmentManager fm) {
    RetainedFragment fragment = 
    		(RetainedFragment)fm.findFragmentByTag(TAG);
    if(fragment == null)
    {
      fragment = new RetainedFragment();
      // The commit is asynchronous, so a second call before it runs can still find nothing and add
      // another instance.
      fm.beginTransaction().add(fragment, TAG).commit();
    }
    
    return(fragment);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps this instance, and so mRetainedCache, across activity recreation.
      setRetainInstance(true);
  }
}
