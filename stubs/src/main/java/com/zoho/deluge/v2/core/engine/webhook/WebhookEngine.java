// Stand-in for the script engine's web hooks (com.zoho.deluge.v2.core.engine.webhook.WebhookEngine).
package com.zoho.deluge.v2.core.engine.webhook;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;

public class WebhookEngine {
    public WebhookEngine(ConnectionInterface connections) {
    }
}
