package kr.vallavo.isilab.wstool.activities.interfaces;

/**
 * Response codes come in pairs: each success constant is positive and its failure counterpart is
 * the same number negated, so a caller can tell the operation from the absolute value and the
 * outcome from the sign.
 */
public interface ModelHandler {
	public static final int SUCCESS_GET_SURVEY_FLOOR = 1;
	public static final int FAILURE_GET_SURVEY_FLOOR = -1;

	public static final int SUCCESS_GET_SURVEY_PATH = 2;
	public static final int FAILURE_GET_SURVEY_PATH = -2;

	public static final int SUCCESS_POST_COLLECTED_DATA = 3;
	public static final int FAILURE_POST_COLLECTED_DATA = -3;

	public static final int SUCCESS_TRY_POST_COLLECTED_DATA = 4;
	public static final int FAILURE_TRY_POST_COLLECTED_DATA = -4;

	/**
	 * Handle succeeded response from model entity
	 *
	 * @param responseCode:
	 *            Response code
	 * @param data:
	 *            Response data
	 */
	void handleSucceededModel(int responseCode, Object data);

	/**
	 * Handle failed response from model entity
	 *
	 * @param responseCode:
	 *            : Response code
	 * @param data:
	 *            Response data
	 */
	void handleFailedModel(int responseCode, String data);
}
