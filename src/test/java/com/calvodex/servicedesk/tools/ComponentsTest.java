package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ComponentsTest {

    @Test
    void updateManagerFindsTheInstalledProductAndEveryEdition() throws Exception {
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", UpdateManager.getProductName("conf"));

        List<Component> components = UpdateManager.getComponents("conf");
        assertEquals(List.of("AdventNet CalvoDex ServiceDesk Plus", "AdventNet CalvoDex ServiceDesk Plus - MSP",
                "AdventNet CalvoDex SupportCenter Plus", "AdventNet CalvoDex AssetExplorer"),
                components.stream().map(Component::name).collect(Collectors.toList()));

        Component installed = UpdateManager.getInstalledComponent("conf");
        assertEquals(PatchType.SAME, installed.getPatchType(installed.version()));
        assertEquals(PatchType.MAJOR, installed.getPatchType("17000"));
        assertTrue(installed.compare("9000", installed.version()) < 0);
    }

    @Test
    void patchTypeComparesWholeVersionParts() {
        assertEquals(PatchType.MAINTENANCE, new SDPComponent().getPatchType("16050"));
        assertEquals(PatchType.LOWER, new SDPComponent().getPatchType("15940"));
        assertEquals(PatchType.MAINTENANCE, new AEComponent().getPatchType("8040"));
        assertEquals(PatchType.LOWER, new AEComponent().getPatchType("7930"));
    }
}
