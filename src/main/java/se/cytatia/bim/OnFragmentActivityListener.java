package se.cytatia.bim;

/**
 * Implemented by activities that host bim fragments: fragments report progress and finish codes
 * (see FinishMsgId) through it.
 */
public interface OnFragmentActivityListener {

	public void enableProgressBar(boolean enable);

	public void onFinish(int finishMsgId);
}
