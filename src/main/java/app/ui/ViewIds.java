package app.ui;

import com.rensavia.rensavia.R;

/**
 * View ids that DialogHelper looks up in the layouts of LayoutIds.
 */
public final class ViewIds {

	public static final int confirmMessageText = R.id.confirmMessageText;
	public static final int confirmLeftButton = R.id.confirmLeftButton;
	public static final int confirmRightButton = R.id.confirmRightButton;

	public static final int inputMessageText = R.id.inputMessageText;
	public static final int inputEditText = R.id.inputEditText;
	public static final int inputConfirmButton = R.id.inputConfirmButton;
	public static final int inputCancelButton = R.id.inputCancelButton;

	public static final int listMessageText = R.id.listMessageText;
	public static final int listLeftButton = R.id.listLeftButton;
	public static final int listRightButton = R.id.listRightButton;
	/** The rows of the list dialog are read back through this id (PoolFragment, VoteController). */
	public static final int listContainer = R.id.vote_alert_vote_layout;

}
