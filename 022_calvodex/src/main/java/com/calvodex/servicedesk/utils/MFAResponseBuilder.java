/*
 * Turns the inherited result into an API response JSON. The result's text is searched for known
 * error markers to pick a status, and the first marker found decides it. If no marker matches, the
 * status stays 2000 and the result becomes the response data. Otherwise the result becomes a
 * failed message with that status. Either way, result is replaced by the built response JSON.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseBuilderInterface;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

public class MFAResponseBuilder extends ResponseBuilder {

    @Override
    public ResponseBuilderInterface format() {
        // Stays 2000 unless some branch below matches. A text containing both "Bad Request" and an
        // invalid_otp marker gets 4001 from the first branch, because the checks run in order and
        // stop at the first match.
        int status = 2000;

        String resultString = result.toString();
        if(resultString.contains("Bad Request")){
            status = 4001;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.transaction_expired")){
            status = 4002;
        }
        else if(resultString.contains("ids.authn.mfa.preauth.status_msg.not_enrolled")){
            status = 4002;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.invalid_totp")){
            status = 4001;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.invalid_otp")){
            status = 4001;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.invalid_backupcode")){
            status = 4001;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.alert_used_totp")){
            status = 4001;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.email_resend_cooldown")){
            status = 4002;
        }
        else if(resultString.contains("ids.authn.mfa.transaction.status_msg.email_sending_failed")) {
            status = 4004;
        }
        else if(resultString.contains("Unknown error occurred")) {
            status = 4004;
        }


        // The message holder is attached before the branch, so a failed message added to it below
        // still appears in the response.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result");
        EntityMessages em = new EntityMessages();
        er.addMessages(em);

        if(status==2000) {
            er.setData(result);
        }
        else {
            // On failure the raw result is passed as the message content, not as data.
            em.addMessageObject(MessageType.FAILED, status, result);
        }
        // The JSON built for a GET operation replaces result, and returning this lets callers
        // chain further builder calls.
        result = er.getResultJSON(EntityOperation.GET);
        return this;
    }
}
