/*
 * Holds the survey server base address plus enums naming the request kinds and reply outcomes
 * shared across views.
 */
package kr.vallavo.isilab.wstool.views.constants;

public class Constants {
    
    // Survey server address.
    public static String    URL_IP = "https://survey-server.example/";
    
    /**
     * Four GET kinds and one upload kind of request.
     */
    public static enum E_REQ_TYPE {
        GET_SURVEY_LIST,
        GET_SURVEY_PATH,
        GET_SURVEY_POINT,
        GET_TEST_POINT,
        POST_UPLOAD
    };
    
    public static enum E_RETURN_MSG {
        POGT,
        NEGT,
        ERR
    }

}
