/*
 * Reports a queued request's reply text, or an error message together with the screen queued with
 * it.
 */
import javax.microedition.lcdui.Displayable;

public interface Callback
{
    void onResponse(String response);
    void onError(String message, Displayable displayable);
}
