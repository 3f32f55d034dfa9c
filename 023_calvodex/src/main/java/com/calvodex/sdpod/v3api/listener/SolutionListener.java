/*
 * Keeps per-topic solution counts in step with solution writes, using the topic id in each bean's
 * "topic" object. An add increments the new topic. An update increments the new topic and
 * decrements the old one. A delete decrements the old topic. Example: moving a solution from topic
 * 5 to topic 7 gives +1 on 7 and -1 on 5, while an update that keeps topic 5 gives +1 then -1 on
 * 5, a net change of zero.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionListener implements EntityListener
{
    private static Logger logger = Logger.getLogger(SolutionListener.class.getName());
   @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject newBean = event.new_beanobj;
       
        EventType operation = ((event != null)? event.getType():null);
       
        JSONObject topicJson = (newBean != null) ?newBean.optJSONObject("topic"):null;
        if((EventType.ADD == operation) || (EventType.UPDATE == operation))
        {
            if((topicJson != null) && topicJson.has("id"))
            {
                // The id is cast to String and then parsed, so a non-numeric id throws
                // NumberFormatException.
                String topicId = (String) topicJson.get("id");
                if(EventType.ADD == operation)
                {
                    SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), true);
                } 
                else if(EventType.UPDATE == operation)
                {
                    SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), true);
                    JSONObject oldTopicJson = oldBean.optJSONObject("topic");
                    if((oldTopicJson != null) && oldTopicJson.has("id"))
                    {
                        String oldTopicId = (String) oldTopicJson.get("id");
                        SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), false);
                    }
                }
            }
            else if(EventType.UPDATE == operation)
            {
                JSONObject oldTopicJson = oldBean.optJSONObject("topic");
                if((oldTopicJson != null) && oldTopicJson.has("id"))
                {
                    String oldTopicId = (String) oldTopicJson.get("id");
                    SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), false);
                }
            }
        } 
        else if(EventType.DELETE == operation)
        {
            // A delete reads only the old bean, because the new bean carries no topic.
            JSONObject oldTopicJson = oldBean.optJSONObject("topic");
            if((oldTopicJson != null) && oldTopicJson.has("id"))
            {
                String oldTopicId = (String) oldTopicJson.get("id");
                SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), false);
            }
        }
    }
   

}
