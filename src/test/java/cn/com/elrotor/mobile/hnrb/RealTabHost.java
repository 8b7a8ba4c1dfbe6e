package cn.com.elrotor.mobile.hnrb;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real framework TabHost run (Robolectric's own shadow fakes its tabs). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
