package unnamed;

/**
 * Receives the button a TipsPopup was closed with, and the id the popup was shown with.
 */
public interface PopupListener
{
    /**
     * One listener can serve several popups by telling them apart by id.
     */
    void onPopupResult(int id, int button);
}
