/*
 * Holds one locally stored message: an alarm id, an alive time and the message JSON text, each
 * with a setter. fromJson and toJson convert it to and from a JSON object with keys "alarm_id",
 * "alive_time" and "message", so toJson output read back by fromJson gives the same values.
 */
package com.raldadex.message.model;

import org.json.JSONObject;

public class MessageLocalData {

    private int alarmId;
    private long aliveTime;
    private String jsonMessage;

    public MessageLocalData(int alarmId, long aliveTime, String jsonMessage) {
        this.alarmId = alarmId;
        this.aliveTime = aliveTime;
        this.jsonMessage = jsonMessage;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public long getAliveTime() {
        return aliveTime;
    }

    public void setAliveTime(long aliveTime) {
        this.aliveTime = aliveTime;
    }

    public String getJsonMessage() {
        return jsonMessage;
    }

    public void setJsonMessage(String jsonMessage) {
        this.jsonMessage = jsonMessage;
    }

    /**
     * Returns null when the text is not a JSON object. Missing keys give 0 for both numbers and an
     * empty string for the message.
     */
    public static MessageLocalData fromJson(String json) {
        MessageLocalData messageLocalData = null;
        try {
            JSONObject jObjData = new JSONObject(json);
            messageLocalData = new MessageLocalData(
                    jObjData.optInt("alarm_id", 0),
                    jObjData.optLong("alive_time"),
                    jObjData.optString("message")
            );
        } catch (Exception e) {
            // nothing
        }
        return messageLocalData;
    }

    /**
     * Returns null only if building the object throws; a null message leaves the "message" key
     * out.
     */
    public String toJson() {
        String result = null;
        try {
            JSONObject jObjData = new JSONObject();
            jObjData.put("alarm_id", alarmId);
            jObjData.put("alive_time", aliveTime);
            jObjData.put("message", jsonMessage);
            result = jObjData.toString();
        } catch (Exception e) {
            // nothing
        }
        return result;
    }

    @Override
    public String toString() {
        return "MessageLocalData{" +
                "alarmId=" + alarmId +
                ", aliveTime=" + aliveTime +
                ", jsonMessage='" + jsonMessage + '\'' +
                '}';
    }

}
