/*
 * Validates adding an application server to the load balancer. Before the base validation it
 * checks the license and fills in a default status, a random appserverid and the current build
 * number. It also resolves the given name into both a host name and an IP address. After the base
 * validation it requires the primary to be connected, the server count to be under the limit, the
 * protocol to match, the port to be allowed, the server to be new and the server to be reachable.
 * Other operations get only the base validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.net.InetAddress;
import java.util.UUID;

public class LoadbalancerServerValidator extends DefaultEntityValidator {

    private static final String MAXIMUM_APP_SERVER_LIMIT = "maximum_app_server_limit";

    public LoadbalancerServerValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest req = APIContext.getAPIRequest();
        String hostname = null;
        String ipAddress = null;
        if (EntityOperation.ADD.equals(req.operation)) {
            LoadbalancerUtil.getInstance().checkLbLicense();

            if (!newBean.has("status")) {
                newBean.put("status", EntityBeanUtil.getTempObject("load_balancer_status", LoadbalancerUtil.getInstance().getLoadbalancerStatusID("NOTCONFIGURED")));
            }
            if (!newBean.has("appserverid")) {
                newBean.put("appserverid", UUID.randomUUID());
            }
            if (!newBean.has("build_number")) {
                newBean.put("build_number",GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("NEW_BUILD_NO","BuildNumber"));
            }
            // The name field may hold an IP or a host name; ip_address is set to it first and
            // corrected below once it is resolved.
            String name = newBean.getString("name");
            newBean.put("ip_address", name);
            newBean.put("name",name);
            ipAddress = name;
            if (CommonUtil.isValidIp(name)) {
                if(InetAddress.getByName(ipAddress).isLoopbackAddress()){
                    throw new SDPAPIException("lb.app.server.invalid.name.error", 4001);
                }
                try {
                    hostname = InetAddress.getByName(name).getHostName();
                } catch (Exception e) {
                    throw new SDPAPIException("lb.app.server.invalid.name.error", 4001);
                }
                newBean.put("name",hostname);
                // InetAddress returns the IP text itself when reverse lookup fails, so an
                // unchanged value means no host name was found.
                if (hostname.equals(name)) {
                    throw new SDPAPIException("lb.sdp.appserver.lookup.failed.ip.msg", 4001);
                }
            } else {
                try {
                    // Forward lookup: the loopback check runs on the resolved address, so names
                    // such as localhost are rejected too.
                    ipAddress = InetAddress.getByName(name).getHostAddress();
                } catch (Exception e) {
                    throw new SDPAPIException("lb.app.server.invalid.name.error", 4001);
                }
                if(InetAddress.getByName(ipAddress).isLoopbackAddress()){
                    throw new SDPAPIException("lb.app.server.invalid.name.error", 4001);
                }
                newBean.put("ip_address", ipAddress);
                // An address equal to the input is rejected as a failed host lookup.
                if (ipAddress.equals(name)) {
                    throw new SDPAPIException("lb.sdp.appserver.lookup.failed.host.msg", 4001);
                }
            }
        }

        super.validateAndPreProcess(oldBean, newBean);

        if (EntityOperation.ADD.equals(req.operation)) {
            if (!LoadbalancerUtil.getInstance().isEnabled() || !"CONNECTED".equals(
                    LoadbalancerUtil.getInstance().getPrimaryServerStatus())) {
                throw new SDPAPIException("mdh.unsupported.operation", 4001);
            }
            // The limit is read from the load balancer config under maximum_app_server_limit, and
            // adding fails once the secondary count reaches it.
            if (LoadbalancerUtil.getInstance().getSecondaryServersCount() >= Integer.parseInt(
                    LoadbalancerUtil.getInstance().getLoadbalancerConfigValue(MAXIMUM_APP_SERVER_LIMIT))) {
                throw new SDPAPIException("lb.app.server.add.max.reached", 4001);
            }
            String scheme = newBean.getString("protocol");
            // The new server must use the same scheme as the request being served.
            if(!scheme.equals(SDClientUtil.getRequestScheme())){
                throw new SDPAPIException("lb.app.server.add.protocol.mismatch.error", 4001);
            }
            String name = newBean.getString("name");
            int port = Integer.parseInt(newBean.getString("port"));
            // Ports up to 1024 are refused except 80 and 443: 8080 and 443 pass, and 22 fails.
            if (port <= 1024 && port != 80 && port != 443) {
                throw new SDPAPIException("sdp.security.settings.api.port.outof.range.errmsg", 4001);
            }
            // ipAddress here is the value resolved before the base validation.
            if (LoadbalancerUtil.getInstance().isAlreadyConfigured(name, ipAddress)) {
                throw new SDPAPIException("lb.add.server.already.added", 4001);
            }
            // This check comes last, so the server is contacted only after all the other checks
            // pass.
            if (!LoadbalancerUtil.getInstance().isSecondaryServerRunning(scheme, name, port, null)) {
                throw new SDPAPIException("lb.sdp.not.reachable", 4001);
            }
        }
    }
}
