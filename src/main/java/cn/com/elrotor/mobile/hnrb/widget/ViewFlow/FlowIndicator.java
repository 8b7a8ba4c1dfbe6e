package cn.com.elrotor.mobile.hnrb.widget.ViewFlow;

/**
 * An interface which defines all methods that must be supported by subclasses
 * of {@link FlowIndicator}
 * 
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Sets the current {@link cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow}
	 * to indicate.
	 * 
	 * @param view
	 *            the {@link cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow} to
	 *            indicate.
	 */
	void setViewFlow(ViewFlow view);

	/**
	 * This method is called when {@link cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow}
	 * scrolls.
	 */
	void onScrolled(int h, int v, int oldh, int oldv);
}
