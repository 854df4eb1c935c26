/*
 * Callback that hands a T to either onAccept or onReject.
 */
package app.util.callback;

public interface ItemCallback<T> {
	
	void onAccept(T data);
	
	void onReject(T data);

}
