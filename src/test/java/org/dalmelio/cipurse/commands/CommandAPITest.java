/*
 * Tests CommandAPIFactory's provider registry and CommandAPI.getVersion. The registry matches
 * provider names without regard to case and can drop a provider. getVersion maps the bytes of EF
 * 2FF7 to a version, restores the secure messaging indicator after its read, and fails when the
 * card sends an error or a status word only.
 */
package org.dalmelio.cipurse.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.stubs.ConsoleLogger;
import org.dalmelio.cipurse.stubs.SimulatedCard;
import org.junit.Test;

public class CommandAPITest extends CardTestBase {

	@Test
	public void providerRegistryBuildsCommandAPIByCaseBlindName() throws Exception {
		// Class.forName initialises CommandAPI; the assertions then expect a provider under the
		// name CIPURSE.
		Class.forName("org.dalmelio.cipurse.commands.CommandAPI");
		CommandAPIFactory factory = CommandAPIFactory.getInstance();

		assertNotNull(factory.buildCommandAPI("CIPURSE"));
		assertNotNull(factory.buildCommandAPI("Cipurse"));
		assertNull(factory.buildCommandAPI("other"));
		// The factory is a shared singleton, so the provider removed here under a lower-case name
		// is registered again for other tests.
		factory.unregisterProvider("cipurse");
		assertNull(factory.buildCommandAPI("CIPURSE"));
		factory.registerProvider("CIPURSE", CommandAPI.class);
	}

	@Test
	public void getVersionMapsEF2FF7ToVersion() throws Exception {
		// Each pair is the EF 2FF7 content and the expected version; 0305, above 0202, still maps
		// to V3.
		String[][] versions = { { "0200", "V1" }, { "0201", "V2" }, { "0202", "V3" }, { "0305", "V3" } };
		for (String[] version : versions) {
			SimulatedCard versionCard = new SimulatedCard(aes, new byte[][] { KEY1 }, hex(version[0]));
			CipurseCardHandler handler = new CipurseCardHandler(versionCard, aes, new ConsoleLogger());
			assertEquals(version[0], CommandAPI.Version.valueOf(version[1]), new CommandAPI().getVersion(handler));
		}
	}

	@Test
	public void getVersionUnderSecureMessagingRestoresIndicator() throws Exception {
		startSecureMessaging(0x44);

		assertEquals(CommandAPI.Version.V2, new CommandAPI().getVersion(cardHandler));
		assertEquals(0x44, cardHandler.secureMessagingIndicator);
		// The logged READ BINARY carries Le 00, which the card receives only when the indicator's
		// lowest bit is set. The indicator must nonetheless read 0x44 afterwards.
		assertLastReceived("00B0000000");
	}

	@Test
	public void getVersionFailsOnFailedSelectOrStatusOnlyReply() throws Exception {
		// 6A82 fails the SELECT. A card that answers 9000 to every command gives a READ BINARY
		// reply with no version bytes.
		String[] replies = { "6A82", "9000" };
		for (String reply : replies) {
			CipurseCardHandler handler = new CipurseCardHandler(command -> hex(reply), aes, new ConsoleLogger());
			try {
				new CommandAPI().getVersion(handler);
				fail("version read from " + reply);
			} catch (CipurseException expected) {
			}
		}
	}
}
