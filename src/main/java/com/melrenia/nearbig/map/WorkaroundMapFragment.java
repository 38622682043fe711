/*
 * Extends MapFragment by laying a transparent, full-size TouchableWrapper over the map view it
 * creates. The overlay's touch listener asks its parent not to intercept touches, so an enclosing
 * scroll container does not take the map's gestures. Two image buttons, expand and reduce, sit at
 * the overlay's top-right: showHideExpandButton shows one, the other or neither, and
 * setExpandOnClickListener gives both the same listener. Both methods use views created in
 * onCreateView, so they must be called after it.
 */
package com.melrenia.nearbig.map;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.NearbigDef;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;

/**
 * <pre>
 * WorkaroundMapFragment
 * </pre>
 */
public class WorkaroundMapFragment extends MapFragment
{
  @SuppressWarnings("unused")
  private int _execMode = -1;
  
  private ImageView ivExpand;
  private ImageView ivReduce;

  /**
   * <pre>
   * newInstance
   * </pre>
   */
  public static WorkaroundMapFragment newInstance()
  {
    return new WorkaroundMapFragment();
  }

  /**
   * <pre>
   * newInstance
   * </pre>
   */
  public static WorkaroundMapFragment newInstance(GoogleMapOptions options)
  {
    WorkaroundMapFragment mapFragment = new WorkaroundMapFragment();
    Bundle args = new Bundle();
    // The options are stored in the arguments bundle under "MapOptions"; this class never reads
    // that argument itself.
    args.putParcelable("MapOptions", options);
    mapFragment.setArguments(args);
    return mapFragment;
  }

  /**
   * <pre>
   * onCreateView
   * </pre>
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View originalView = super.onCreateView(inflater, container, savedInstanceState);

    // Read from the host activity's intent, with -1 when the extra is absent.
    _execMode = this.getActivity().getIntent().getIntExtra("_execMode", -1);
    
    TouchableWrapper frameLayout = new TouchableWrapper(this.getActivity());
    frameLayout.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // 부모 뷰(스크롤 뷰)가 맵의 터치 이벤트를 가로채지 않도록 한다.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false lets the map below still receive and handle the touch.
        return false;
      }
    });
    frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    // One LayoutParams object serves both images, so they share the same spot, 15 pixels from the
    // top and right edges; only one of them is visible at a time.
    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    param.gravity = Gravity.RIGHT;
    param.topMargin = 15;
    param.rightMargin = 15;

    // expand
    ivExpand = new ImageView(frameLayout.getContext());
    ivExpand.setImageResource(R.drawable.expand_32);
    ivExpand.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ivExpand.setLayoutParams(param);
    ivExpand.setTag("ivExpand");
    ivExpand.setVisibility(View.VISIBLE);

    frameLayout.addView(ivExpand);

    // reduce
    ivReduce = new ImageView(frameLayout.getContext());
    ivReduce.setImageResource(R.drawable.reduce_32);
    ivReduce.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ivReduce.setLayoutParams(param);
    ivReduce.setVisibility(View.GONE);
    ivReduce.setTag("ivReduce");

    frameLayout.addView(ivReduce);
    
    if(_execMode == NearbigDef.EXEC_NFTYPE_FREE) {
    }

    ((ViewGroup) originalView).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    return originalView;
  }

  /**
   * <pre>
   * setExpandOnClickListener
   * </pre>
   */
  public void setExpandOnClickListener(View.OnClickListener listener)
  {
    // Both images get the same listener, which can tell them apart by the view passed in or by its
    // tag, "ivExpand" or "ivReduce".
    ivExpand.setOnClickListener(listener);
    ivReduce.setOnClickListener(listener);
  }

  /**
   * <pre>
   * showHideExpandButton
   *        if type == 1, show expand button
   *        else if type == 2, show reduce button
   *        else hide expand and reduce button
   * </pre>
   */
  public void showHideExpandButton(int type)
  {
    switch (type)
    {
      case 1:
        ivExpand.setVisibility(View.VISIBLE);
        ivReduce.setVisibility(View.GONE);
        break;
      case 2:
        ivExpand.setVisibility(View.GONE);
        ivReduce.setVisibility(View.VISIBLE);
        break;
      default:
        ivExpand.setVisibility(View.GONE);
        ivReduce.setVisibility(View.GONE);
        break;
    }
  }
  
}
