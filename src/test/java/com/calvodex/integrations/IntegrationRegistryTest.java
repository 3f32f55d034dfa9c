package com.calvodex.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The integration framework's registry servlets, as MetaSync calls them, over a plugin.dir of the test's own. */
class IntegrationRegistryTest {
    private static File pluginDir;

    @BeforeAll
    static void pluginDir() throws Exception {
        pluginDir = Files.createTempDirectory("plugin").toFile();
        Files.copy(new File("server/plugin/defaultProduct.json").toPath(), new File(pluginDir, "defaultProduct.json").toPath());
        System.setProperty("plugin.dir", pluginDir.getPath());
    }

    @Test
    void aClientGetsANameThenRegistersItsModulesAndPushesTheirMeta() throws Exception {
        String reply = Webapp.get("/servlets/DefaultProduct?action=getDefaultProduct");
        assertTrue(reply.startsWith("200 "), reply);
        String id = new JSONObject(reply.substring(4)).getJSONArray("Products").getJSONObject(0)
                .getJSONObject("product").getString("Id");
        assertTrue(id.matches("IntegrationFrameWork\\d+"), id);
        assertTrue(new File(pluginDir, id).isDirectory());

        for (String module : new String[] {"Accounts", "Contacts", "Accounts"}) {
            String data = URLEncoder.encode("{product:'CRM',module:'" + module + "'}", StandardCharsets.UTF_8);
            assertTrue(Webapp.get("/servlets/Register?action=registerProduct&id=" + id + "&data=" + data).contains("Success"));
        }
        Properties registered = new Properties();
        try (FileInputStream in = new FileInputStream(new File(pluginDir, id + "/register.properties"))) {
            registered.load(in);
        }
        assertEquals("Accounts_Contacts", registered.getProperty("CRM"));

        String meta = URLEncoder.encode("{product:'CRM',module:'Contacts',fields:['Email']}", StandardCharsets.UTF_8);
        assertTrue(Webapp.get("/servlets/Meta?action=pushMeta&id=" + id + "&data=" + meta).contains("Success"));
        assertEquals("Email", new JSONObject(Files.readString(new File(pluginDir, id + "/CRMContacts.json").toPath()))
                .getJSONArray("fields").getString(0));
    }

    @Test
    void aModuleWhoseNameIsPartOfARegisteredOneIsStillRecorded() throws Exception {
        String id = new JSONObject(Webapp.get("/servlets/DefaultProduct?action=getDefaultProduct").substring(4))
                .getJSONArray("Products").getJSONObject(0).getJSONObject("product").getString("Id");
        for (String module : new String[] {"Accounts", "Account"}) {
            String data = URLEncoder.encode("{product:'CRM',module:'" + module + "'}", StandardCharsets.UTF_8);
            assertTrue(Webapp.get("/servlets/Register?action=registerProduct&id=" + id + "&data=" + data).contains("Success"));
        }
        Properties registered = new Properties();
        try (FileInputStream in = new FileInputStream(new File(pluginDir, id + "/register.properties"))) {
            registered.load(in);
        }
        assertEquals("Accounts_Account", registered.getProperty("CRM"));
    }

    @Test
    void aRegistrationWithoutItsModuleIsAnsweredWithAnError() throws Exception {
        String data = URLEncoder.encode("{product:'CRM'}", StandardCharsets.UTF_8);
        String reply = Webapp.get("/servlets/Register?action=registerProduct&id=IntegrationFrameWork1&data=" + data);
        assertTrue(reply.startsWith("500 "), reply);
        reply = Webapp.get("/servlets/Meta?action=pushMeta&id=IntegrationFrameWork1&data=" + data);
        assertTrue(reply.startsWith("500 "), reply);
    }

    @Test
    void anIdOutsideThePluginDirectoryIsRefused() throws Exception {
        String data = URLEncoder.encode("{product:'CRM',module:'Accounts'}", StandardCharsets.UTF_8);
        assertFalse(Webapp.get("/servlets/Register?action=registerProduct&id=..&data=" + data).contains("Success"));
        assertFalse(new File(pluginDir.getParentFile(), "register.properties").exists());
    }
}
