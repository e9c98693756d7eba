/*
 * Static helper that copies a UnisonCallRecord extension into a TCallRecord field by field, with
 * the extension's cid becoming the call ID; the private constructor blocks instantiation.
 */
package com.ralvera.client.chat.converters;

import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonCallRecord;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.utils.CodeStyle;

public final class CallsConverter {

    private CallsConverter() {
        CodeStyle.stub();
    }

    public static TCallRecord fromExtension(UnisonCallRecord unisonCallRecord) {
        TCallRecord tCallRecord = new TCallRecord();
        tCallRecord.setCallID(unisonCallRecord.getCid());
        tCallRecord.setFrom(unisonCallRecord.getFrom());
        tCallRecord.setTo(unisonCallRecord.getTo());
        tCallRecord.setDisposition(unisonCallRecord.getDisposition());
        tCallRecord.setDuration(unisonCallRecord.getDuration());
        tCallRecord.setStartTime(unisonCallRecord.getStartTime());
        return tCallRecord;
    }

}
