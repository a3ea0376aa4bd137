package se.cytatia.bim.http.model.control;

import se.cytatia.bim.http.SHError;

/**
 * Result of a server request: exactly one of the three methods is called.
 */
public interface OnHttpModelControlListener {

	void onData(Object data, Object extra);

	void onError(SHError error);

	void onCancel();

	/**
	 * Ignores every outcome, for requests sent fire-and-forget.
	 */
	class Ignore implements OnHttpModelControlListener {

		@Override
		public void onData(Object data, Object extra) {
		}

		@Override
		public void onError(SHError error) {
		}

		@Override
		public void onCancel() {
		}
	}
}
