/*
 * Carries the outcome of a remote session query and, when run, turns the JSON reply into IMMsg
 * objects and reports them to callback.listener. It checks the status codes first and then the
 * JSON shape, and the first failure reports with a null list.
 */
package com.im.imlogic;

import com.im.imlogic.utils.LvImLogs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is final, so a task is fully built before it is handed to whatever thread runs it.
 */
public class RemoteSessionResultTask implements Runnable{

    public final RemoteSessionCallback callback;
    public final int resultCode;
    public final int httpCode;
    public final int bizCode;
    public final JSONObject json;


    public RemoteSessionResultTask(RemoteSessionCallback callback,int resultCode,int httpCode,int bizCode,JSONObject json){

        this.callback = callback;
        this.resultCode = resultCode;
        this.httpCode = httpCode;
        this.bizCode = bizCode;
        this.json = json;

    }

    @Override
    public void run() {

        LvImLogs.d("LVIMMsgManager","eocde = "+resultCode);

        // The reply counts as good only if resultCode is 0, the HTTP code is 200 and the business
        // code is 200; otherwise the raw codes are passed on unchanged.
        if (0 != resultCode
                || 200 != httpCode
                || 200 != bizCode) {
            callback.listener.onIMQueryRemoteSessionListCallback(resultCode, httpCode, bizCode, null);
            return;
        }

        // The local codes -4001, -4002 and -4003 mark, in order, a missing body, a missing data
        // object and a missing msgJsons array.
        if(json == null){
            /// 没有拉取到数据
            callback.listener.onIMQueryRemoteSessionListCallback(-4001, httpCode, bizCode, null);
            return ;
        }

        LvImLogs.d("LVIMMsgManager","json = "+json);

        JSONObject dataObj = json.optJSONObject("data");

        if(dataObj == null){
            callback.listener.onIMQueryRemoteSessionListCallback(-4002, httpCode, bizCode, null);
            return ;
        }

        JSONArray msgJsons = dataObj.optJSONArray("msgJsons");
        if(msgJsons == null){
            callback.listener.onIMQueryRemoteSessionListCallback(-4003, httpCode, bizCode, null);
            return ;
        }

        List<IMMsg> msgList = new ArrayList<IMMsg>();

        // Skips entries that are not JSON objects, so the list can be shorter than the array; an
        // empty array gives an empty list, not null.
        for(int i = 0;i<msgJsons.length();i++){

            JSONObject msgObj = msgJsons.optJSONObject(i);
            if(msgObj != null){
                IMMsg msg = IMMsg.fromJsonObject(msgObj);
                msgList.add(msg);
            }
        }

        // resultCode is always 0 here, because every other value already returned above.
        callback.listener.onIMQueryRemoteSessionListCallback(resultCode, httpCode, bizCode, msgList);

    }
}
