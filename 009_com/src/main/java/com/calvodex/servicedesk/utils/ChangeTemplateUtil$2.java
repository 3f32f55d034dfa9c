package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.common.FieldDetail;

import java.util.ArrayList;

class ChangeTemplateUtil$2
extends FieldDetail {
    final /* synthetic */ ChangeTemplateUtil this$0;

    ChangeTemplateUtil$2(ChangeTemplateUtil this$0, String fieldName, String newValue, Object value, String componentType, boolean newValue2, String category, ArrayList arrayList) throws Exception {
        this.this$0 = this$0;
        super(fieldName, newValue, value, componentType, newValue2, category, arrayList);
        super.setPosition(0);
    }
}
