/*
 * Uploads survey data to a server with HTTP POST, either as a text file streamed from disk or as a
 * JSONObject, and asks the server to delete data by an id with HTTP DELETE. Each outcome is
 * returned as an android.os.Message: arg1 is 1 on success or -1 on failure, and obj holds the text
 * to show the user. The URL is Controller.URL_IP, then the fixed "data/" segment, then a suffix
 * picked from the data type or the given id. Each method catches its own listed exceptions, sets
 * the message instead of throwing, and closes its streams and connection in finally. The JSON
 * upload counts the characters it has written in two instance fields, and getProgress turns them
 * into a percentage, so an instance keeps state between calls.
 */
package kr.vallavo.isilab.wstool.network;

import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import kr.vallavo.isilab.wstool.activities.MainTabActivity;
import kr.vallavo.isilab.wstool.controller.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUploaderN {

    private final int unitSize = 1024;

    public static final int CODE_TIME_OUT = -1;
    public static final int CODE_EOF_EXCEPTION = -2;
    public static final int CODE_NOT_200_RESPONSE_CODE = -3;
    public static final int CODE_EPIPE_ERROR = -4;
    public static final int CODE_HAVE_NO_ESSENTIAL_VALUE = -5;


    /**
     * One value sets the HTTP chunk length and the size of each buffer the methods read or write
     * through. It is counted in chars for the uploads and in bytes for the delete response body.
     */
    private int MAX_BUF_SIZE = unitSize * 4; // 4KB
    /**
     * No separator is added between Controller.URL_IP and this segment. With URL_IP ending in "/",
     * a wifi upload posts to URL_IP + "data/wifi".
     */
    private String urlRltvPath = "data/";
    /**
     * Holds the char length of the JSON text during the JSON upload. While it is 0, getProgress
     * returns 0 instead of dividing by it.
     */
    private int totalLength = 0;
    /**
     * Counts the chars already written by the JSON upload. The file overload does not change
     * either progress field.
     */
    private int curLength = 0;

    /**
     * Streams the file at fileAbsPath unchanged as a POST body labelled application/json. Nothing
     * here checks the content, so the file must already hold the text the server expects.
     */
    public Message sendSvyedData(String fileAbsPath, MainTabActivity.E_DATA_TYPE type) {

        // Every path through the try and catch blocks below sets arg1 and obj on this one instance
        // before it is returned.
        Message msg = new Message();

        // A type not listed below leaves the suffix empty, so the POST goes to the bare "data/"
        // path.
        String urlPostfix = "";
        switch (type) {
            case wifi:
                urlPostfix = "wifi";
                break;
            case accel:
                urlPostfix = "acc";
                break;
            case magne:
                urlPostfix = "mag";
                break;
            case orien:
                urlPostfix = "ori";
                break;
            case gyro:
                urlPostfix = "gyro";
                break;
            case gravi:
                urlPostfix = "gra";
                break;
            case press:
                urlPostfix = "baro";
                break;
            case bleFp:
                urlPostfix = "ble";
                break;
            case bleOriginal:
                urlPostfix = "rawble";
                break;
        }

        // 포스트 전송에 필요한 애들.
        HttpURLConnection httpURLConnection = null;
        BufferedWriter bufferedWriter = null;
        BufferedReader fileReader = null;
        // Set to true just before the explicit close, so finally never closes the writer a second
        // time, even when that close throws.
        boolean bWriterIsClosed = false;

        String urlPath = Controller.URL_IP + urlRltvPath + urlPostfix;

        try {

            URL url = new URL(urlPath);
            // HttpURLConnection을 획득한다.
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Only connecting is limited, to 20 seconds. No read timeout is set here, so waiting
            // for the response is not bounded by this code.
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            // Chunked mode lets the body go out without its length being known first, in chunks of
            // up to 4096 bytes. The file's size is never computed.
            httpURLConnection.setChunkedStreamingMode(MAX_BUF_SIZE);

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Connection", "close");

            // Connecting comes before getOutputStream; the request options above must all be set
            // before this call.
            httpURLConnection.connect();

            // json 형태로 데이터를 전송한다. chunked 방식 차용
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    httpURLConnection.getOutputStream(), Charset.forName("UTF-8").newEncoder()));

            // 파일 내용을 그대로 읽어서 전송
            File outFile = new File(fileAbsPath);

            // The file is decoded as UTF-8 and the writer re-encodes it as UTF-8. A malformed byte
            // sequence makes the decoder throw a CharacterCodingException, which ends in the
            // IOException branch.
            fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(outFile),
                    Charset.forName("UTF-8").newDecoder()));

            char[] cbuf = new char[MAX_BUF_SIZE];
            while (true) {
                // read returns how many chars it filled, up to 4096, or -1 at end of file. A
                // 10,000-char file gives reads of 4096, 4096 and 1808, then -1.
                int readCode = fileReader.read(cbuf, 0, MAX_BUF_SIZE);
                if (readCode == -1) {
                    // 파일을 끝까지 읽은 경우
                    break;
                } else {
                    // Only the first readCode chars are written, so chars left over from an
                    // earlier, longer read never reach the body.
                    bufferedWriter.write(new String(cbuf, 0, readCode));
                }
            }
            bWriterIsClosed = true;
            // Closing the writer flushes the last buffered chars and ends the request body. This
            // must happen before getResponseCode below.
            bufferedWriter.close();

            // 일단 응답을 받습니다.
            int responseCode = httpURLConnection.getResponseCode();

            // 200 ~ 399 응답을 성공으로 본다.
            if (responseCode / 200 == 1) {
                msg.arg1 = 1;
                msg.obj = "데이터를 성공적으로 전송하였습니다.";
            } else {
                msg.arg1 = -1;
                msg.obj = "서버의 응답 코드가 정상(200)이 아닙니다.\n"
                        + "서버 개발자에 문의 바랍니다.\n"
                        + "support@mail.example\n"
                        + "responseCode : " + responseCode;
            }
        }

        catch (SocketTimeoutException ste) {
            // The IOException subclasses are caught before IOException itself. Moving IOException
            // above them would make these branches unreachable, which Java rejects at compile
            // time.
            msg.arg1 = -1;
            msg.obj = "서버와 커넥션을 연결하는데 너무 오래 걸립니다.\n" +
                    "인터넷이 원할한 환경에서 다시 시도해 보시고, \n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바립니다. \n"
                    + "SocketTimeoutException error : " + ste.getMessage();
        }

        catch (SocketException se) {
            msg.arg1 = -1;
            msg.obj = "SocketException 이 발생했습니다.\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "SocketException error : " + se.getMessage();
        }

        catch (EOFException eofe) {
            msg.arg1 = -1;
            msg.obj = "잠시 후 다시 시도해 주세요.\n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바랍니다.\n"
                    + "support@mail.example\n"
                    + "EOFException error : " + eofe.getMessage();
        }

        catch (MalformedURLException mue) {
            msg.arg1 = -1;
            msg.obj = "유효한 URL 주소가 아닙니다.\n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바랍니다.\n"
                    + "URL : " + urlPath + "\n"
                    + "support@mail.example\n"
                    + "MalformedURLException error : " + mue.getMessage();
        }

        catch (IOException ie) {
            msg.arg1 = -1;
            msg.obj = "한번 더 시도해보시고 같은 메세지가 나오면\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "IOException error : " + ie.getMessage();
        }

        catch (Exception e) {
            // Catches what the earlier branches miss, such as the NullPointerException that new
            // File throws when fileAbsPath is null.
            msg.arg1 = -1;
            msg.obj = "한번 더 시도해보시고 같은 메세지가 나오면\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "Exception error : " + e.getMessage();
        }

        finally {
            try {
                // The file is closed first, so a failure in a later close cannot skip it.
                if (fileReader != null) {
                    fileReader.close();
                }
                // Skipped when the try block already started closing the writer, so the writer is
                // closed at most once.
                if (!bWriterIsClosed && bufferedWriter != null) {
                    bufferedWriter.close();
                }
                /** Stream 및 Connection 종료 */
                if (httpURLConnection != null) {
                    // Releases the connection even after a failure. The request already asked the
                    // server to close it with the Connection: close header.
                    httpURLConnection.disconnect();
                }
            }
            catch (IOException ie) {
                // A close failure replaces whatever result the try or catch set, so a completed
                // upload can still be reported as a failure.
                msg.arg1 = -1;
                msg.obj = "stream.close() 에서 에러가 발생했습니다.\n" +
                        "개발자에게 연락 바랍니다.\n"
                        + "IOException error : " + ie.getMessage();
            }
        }

        return msg;
    }

    /**
     * Changes the caller's JSONObject in place by renaming id to pathId. It then requires both
     * pathId and uuId, and posts the object's text in slices of 4096 chars while updating the
     * progress fields.
     */
    @Deprecated
    public Message sendSvyedData(JSONObject data, MainTabActivity.E_DATA_TYPE type) {

        Message msg = new Message();
        
        /** 데이터 포맷 준비 */
        // id 필드를 제거하고 pathId 필드를 추가한 json 형태로 바꾼다.
        try {
            // getString throws when id is absent, so remove and put run only when id exists. In
            // that case any existing pathId is overwritten with the id value.
            String id = data.getString("id");
            data.remove("id");
            data.put("pathId", id);
        }
        // id 필드가 없을 경우에는 걍 패스한다.
        catch (JSONException jsone) {}
        // pathId 와 uuId 필드가 모두 있는지 확인한다.
        try {
            // These calls are presence checks and their results are discarded. If either key is
            // missing, the method returns before any network work and before touching the progress
            // fields.
            data.getString("pathId");
            data.getString("uuId");
        }
        catch (JSONException jsone) {
            msg.arg1 = -1;
            msg.obj = "데이터에 uuid 혹은 pathId 가 없습니다.\n" +
                    "개발자에게 문의 바랍니다";
            return msg;
        }

        // Uses the same type-to-suffix mapping as the file overload, and an unlisted type likewise
        // leaves the suffix empty.
        String urlPostfix = "";

        switch (type) {
            case wifi: urlPostfix = "wifi"; break;
            case accel: urlPostfix = "acc"; break;
            case magne: urlPostfix = "mag"; break;
            case orien: urlPostfix = "ori"; break;
            case gyro: urlPostfix = "gyro"; break;
            case gravi: urlPostfix = "gra"; break;
            case press: urlPostfix = "baro"; break;
            case bleFp: urlPostfix = "ble"; break;
            case bleOriginal: urlPostfix = "rawble"; break;
        }

        // 포스트 전송에 필요한 애들.
        HttpURLConnection httpURLConnection = null;
        DataOutputStream outputStream = null;
        BufferedInputStream bufferedInputStream = null;

        String urlPath = Controller.URL_IP + urlRltvPath + urlPostfix;

        try {

            // 진행률 계산과 Content-length 에 쓸 길이를 구한다.
            String sendData = data.toString();
            // The char count drives both the slicing loop and getProgress.
            totalLength = sendData.length();
            // Counts bytes in the platform default charset, which can exceed the char count. Under
            // UTF-8 a Hangul syllable takes three bytes, so {"a":"가"} is 9 chars but 11 bytes.
            int totalByteLength = sendData.getBytes().length;

            URL url = new URL(urlPath);
            // HttpURLConnection을 획득한다.
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setChunkedStreamingMode(MAX_BUF_SIZE);

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json"); // json 형태로 전송됨을 알려줌
            httpURLConnection.setRequestProperty("Connection", "close");

            httpURLConnection.setRequestProperty("Content-length", "" + totalByteLength);

            httpURLConnection.connect();

            // json 형태로 데이터를 전송한다. chunked 방식 차용
            outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

            // Json Object를 텍스트화 해서 전송
            curLength = 0;

            // With 10,000 chars, the slices are [0,4096), [4096,8192) and [8192,10000). curLength
            // becomes 4096, 8192 and then 10000, so getProgress reads 40, 81, then 100.
            while (curLength < totalLength) {
                int readNum = Math.min(MAX_BUF_SIZE, totalLength - curLength);
                String sendChunk = sendData.substring(curLength, curLength + readNum);
                // Each slice is encoded on its own with getBytes() and written straight to the
                // connection's stream. DataOutputStream adds no framing for write(byte[]).
                outputStream.write(sendChunk.getBytes());
                curLength += readNum;
            }

            // 일단 응답을 받습니다.
            int responseCode = httpURLConnection.getResponseCode();

            // 200 ~ 399 응답을 성공으로 본다.
            if (responseCode / 200 == 1) {
                bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());

                // 리턴 값은 사용하지 않습니다.
                msg.arg1 = 1;
                msg.obj = "데이터를 성공적으로 전송하였습니다.";
            }

            else {
                msg.arg1 = -1;
                msg.obj = "서버의 응답 코드가 정상(200)이 아닙니다.\n" +
                        "서버 개발자에 문의 바랍니다.\n"
                        + "support@mail.example\n"
                        + "responseCode : " + responseCode;
            }
        }

        catch (SocketTimeoutException ste) {
            msg.arg1 = -1;
            msg.obj = "서버와 커넥션을 연결하는데 너무 오래 걸립니다.\n" +
                    "인터넷이 원할한 환경에서 다시 시도해 보시고, \n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바립니다. \n"
                    + "SocketTimeoutException error : " + ste.getMessage();
        }

        catch (SocketException se) {
            msg.arg1 = -1;
            msg.obj = "SocketException 이 발생했습니다.\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "SocketException error : " + se.getMessage();
        }

        catch (EOFException eofe) {
            msg.arg1 = -1;
            msg.obj = "잠시 후 다시 시도해 주세요.\n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바랍니다.\n"
                    + "support@mail.example\n"
                    + "EOFException error : " + eofe.getMessage();
        }

        catch (MalformedURLException mue) {
            msg.arg1 = -1;
            msg.obj = "유효한 URL 주소가 아닙니다.\n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바랍니다.\n"
                    + "URL : " + urlPath + "\n"
                    + "support@mail.example\n"
                    + "MalformedURLException error : " + mue.getMessage();
        }

        catch (IOException ie) {
            msg.arg1 = -1;
            msg.obj = "한번 더 시도해보시고 같은 메세지가 나오면\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "IOException error : " + ie.getMessage();
        }

        catch (Exception e) {
            msg.arg1 = -1;
            msg.obj = "한번 더 시도해보시고 같은 메세지가 나오면\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "Exception error : " + e.getMessage();
        }

        finally {
            try {
                if (outputStream != null) {
                    // The try block never closes this stream, so it is flushed and closed here,
                    // after the response code has been read.
                    outputStream.flush();
                    outputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                /** Stream 및 Connection 종료 */
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            catch (IOException ie) {
                // As in the file overload, a failure here overwrites the result set earlier.
                msg.arg1 = -1;
                msg.obj = "stream.close() 에서 에러가 발생했습니다.\n" +
                        "개발자에게 연락 바랍니다.\n"
                        + "IOException error : " + ie.getMessage();
            }
        }

        return msg;
    }

    /**
     * Sends DELETE to "data/" followed by uuId. The deletion counts as done only when the status
     * is 2xx and the JSON body has result equal to "success". A null uuId becomes the text "null"
     * in the URL.
     */
    public Message deleteSvyedData(String uuId) {
        Message msg = new Message();

        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bufferedInputStream = null;
        String urlPath = Controller.URL_IP + urlRltvPath + uuId;

        try {

            URL url = new URL(urlPath);
            // HttpURLConnection을 획득한다.
            httpURLConnection = (HttpURLConnection)url.openConnection();

            // HttpURLConnection 옵션을 준다.
            httpURLConnection.setRequestMethod("DELETE");
            // Only the status and the response body are used; no request body is written.
            httpURLConnection.setRequestProperty("Content-Type", "application/json"); // json 형태로 전송됨을 알려줌
            httpURLConnection.setRequestProperty("Connection", "close");

            httpURLConnection.connect();

            // 일단 응답을 받습니다.
            int responseCode = httpURLConnection.getResponseCode();

            // 2xx 응답만 성공으로 본다.
            if (responseCode / 100 == 2) {

                // 응답 본문을 읽는다.
                bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                // The body is read in 4096-byte pieces and decoded once it is whole, so a
                // character split between two pieces stays intact.
                byte[] buf = new byte[MAX_BUF_SIZE];
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while (true) {
                    // Reads up to 4096 bytes per call and appends each piece. The loop ends only
                    // at end of stream, so the whole body is collected first.
                    int readLength = bufferedInputStream.read(buf);
                    if (readLength == -1)
                        break;
                    body.write(buf, 0, readLength);
                }
                // Decodes the collected bytes with the platform default charset.
                String returnMsg = body.toString();

                // A body that is not a JSON object throws JSONException, as does a missing result
                // key two lines below. Both are handled in the JSONException branch.
                JSONObject jsonObject = new JSONObject(returnMsg);

                // 성공 체크
                String resultStr = jsonObject.getString("result");
                // The comparison is exact and case-sensitive, so "fail" or "Success" both count as
                // a failed deletion.
                boolean isSuccess = resultStr.equals("success");

                if (isSuccess) {
                    msg.arg1 = 1;
                    msg.obj = "데이터를 성공적으로 삭제하였습니다.";
                }
                else {
                    msg.arg1 = -1;
                    msg.obj = "데이터를 삭제하지 못하였습니다.";
                }
            }
            else {
                msg.arg1 = -1;
                msg.obj = "서버의 응답 코드가 정상(200)이 아닙니다.\n" +
                        "서버 개발자에 문의 바랍니다.\n"
                        + "support@mail.example\n"
                        + "responseCode : " + responseCode;
            }
        }

        catch (MalformedURLException mue) {
            msg.arg1 = -1;
            msg.obj = "유효한 URL 주소가 아닙니다.\n" +
                    "같은 현상이 지속될 경우 개발자에 문의 바랍니다.\n"
                    + "URL : " + urlPath + "\n"
                    + "support@mail.example\n"
                    + "MalformedURLException error : " + mue.getMessage();
        }

        catch (JSONException jsone) {
            msg.arg1 = -1;
            msg.obj = "서버로 부터 응답 메세지를 읽던 중 에러가 발생했습니다.\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "JSONException error : " + jsone.getMessage();
        }

        catch (IOException ie) {
            // This branch also receives connect and read timeouts and socket errors, since this
            // method has no separate catch for them.
            msg.arg1 = -1;
            msg.obj = "한번 더 시도해보시고 같은 메세지가 나오면\n" +
                    "개발자에게 연락 바랍니다.\n"
                    + "support@mail.example\n"
                    + "IOException error : " + ie.getMessage();
        }

        finally {
            try {
                /** Stream 및 Connection 종료 */
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            catch (IOException ie) {
                // Overwrites the earlier result, so a confirmed deletion can still be reported as
                // a failure if closing fails.
                msg.arg1 = -1;
                msg.obj = "bufferedInputStream.close() 에서 에러가 발생했습니다.\n" +
                        "개발자에게 연락 바랍니다.";
            }
        }

        return msg;
    }

    /**
     * Integer percentage computed as curLength * 100 / totalLength, rounded down. For example,
     * 2048 of 4096 chars gives 50, and it returns 0 whenever totalLength is 0.
     */
    public int getProgress() {
        return (totalLength == 0) ? 0 : ((curLength * 100) / totalLength);
    }


}
