package ru.drarano.drcu.router.somovd3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drarano.drcu.model.WifiNetwork;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void parsesBothBandsWithTheirIndexes() throws Exception {
        List<WifiNetwork> networks = ResponseParser.parseNetworks("{\"mbssid\":["
                + "{\"SSID\":\"home\",\"WPAPSK\":\"secret1\",\"AuthMode\":\"WPA2PSK\"},"
                + "{\"SSID\":\"guest\",\"WPAPSK\":\"\",\"AuthMode\":\"Open\"}],"
                + "\"5G_mbssid\":[{\"SSID\":\"home5\",\"WPAPSK\":\"secret5\",\"AuthMode\":\"WPA2PSK\"}]}");

        assertEquals(3, networks.size());
        assertEquals("guest", networks.get(1).getSsid());
        assertEquals(2, networks.get(1).getIndex());
        assertTrue(!networks.get(1).is5GHz() && networks.get(2).is5GHz());
        assertEquals(1, networks.get(2).getIndex());
        assertEquals("secret5", networks.get(2).getPassword());
    }

    @Test
    public void readsAnUpdateOnlyWhenOneIsAvailable() throws Exception {
        assertEquals("2.1.0", ResponseParser.parseUpdateInfo("{\"status\":\"update_available\",\"version\":\"2.1.0\"}").getVersion());
        assertNull(ResponseParser.parseUpdateInfo("{\"status\":\"no_update\",\"version\":\"2.0.0\"}"));
        assertNull(ResponseParser.parseUpdateInfo(null));
    }

    @Test
    public void buildsTheTextCommandsOfTheTcpProtocol() {
        assertArrayEquals("3\u000041\u0000-".getBytes(StandardCharsets.UTF_8), CommandBuilder.settingsRequest(41).toBytes());
        assertArrayEquals("3\u00001\u000067".getBytes(StandardCharsets.UTF_8), CommandBuilder.modeRequest(67).toBytes());
        assertArrayEquals("3\u00002\u0000178.1\u0000{\"need_update\":true}".getBytes(StandardCharsets.UTF_8),
                CommandBuilder.parameterRequest(178, "{\"need_update\":true}").toBytes());
    }
}
