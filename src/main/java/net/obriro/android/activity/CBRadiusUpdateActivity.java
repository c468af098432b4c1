package net.obriro.android.activity;

/**
 * This interface defines methods needed to be implemented by activities which can update the user's radius.
 */
public interface CBRadiusUpdateActivity {

    /**
     * Initiates a request to update the user's radius.
     */
    public void initiateRadiusUpdate();

}
