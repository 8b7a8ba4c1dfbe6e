package cn.com.elrotor.mobile.hnrb;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real framework TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
