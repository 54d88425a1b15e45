package org.norberix.flashlight_mini;

/**
 * MainActivity calls onPageHidden only on ScreenLightFragment, when the pager moves away from it.
 */
public interface PageVisibilityListener {
	
    /**
     * Called when the page loses its focus
     */
    public void onPageHidden();
    
}
