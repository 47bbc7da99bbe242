import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

// The online jobs (the online leaderboard, registering and logging in, submitting the score, the promo links)
// against the stand-in score server (stubs/ScoreServer), which the game reaches through the JVM's HTTP proxy
// settings; the tests run in this order and share one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
	// The score of the finished game the tests set up (toPlayOnline): 95 s left over the four stages, 12 kills,
	// 2 deaths, 2 stages without one: 95 * 100 + 12 * 50 - 2 * 1000 + 2 * 1000 (the breakdown of screen 54).
	static final int SCORE = 10100;
	// The players the stand-in knows before the game asks (more than one page of five).
	static final String[] PLAYERS = {"AMIT", "BINA", "CHETAN", "DEV", "ESHA", "FARAH", "GOPAL"};
	/**
	 * Paired with PLAYERS and in descending order, so the leaderboard lists the players in array
	 * order.
	 */
	static final int[] SCORES = {7000, 6000, 5000, 4000, 3000, 2000, 1000};
	// The letters of the keys 0-9 and '*' (10) in the game's multi-tap order (GameScreen.charTable).
	static final String[] KEYS = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "*@#$+%&()"};
	/**
	 * The host's message puts the URL after this marker.
	 */
	static final String LINK = "URL:";

	static GameView game;
	static int port;
	// The URLs the game handed to the host (MIDlet.platformRequest; MicroEmulator's headless host reports them).
	static final List<String> links = new ArrayList<String>();
	// The account c_ registers; d_ logs in with it again.
	static String name, password;

	@BeforeClass
	public static void startServerAndGame() throws Exception
	{
		port = freePort();
		ScoreServer.main(new String[] {String.valueOf(port)});
		for (int i = 0; i < PLAYERS.length; i++)
		{
			// Seeded through the server's own API before the game starts.
			ask("/app/api2/register.jsp?u=" + PLAYERS[i] + "&appid=APP_ID");
			ask("/app/api2/hs.jsp?u=" + PLAYERS[i] + "&s=" + SCORES[i] + "&appid=APP_ID");
		}
		// Routes the game's HTTP through the server; ask bypasses this.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				if (text != null && text.indexOf(LINK) >= 0)
				{
					// The listener may run on a different thread from the test.
					synchronized (links)
					{
						links.add(text.substring(text.indexOf(LINK) + LINK.length()).trim());
					}
				}
			}
		});
		game = Phone.toMenu();
	}


	@Test
	public void b_onlineLeaderboardPages() throws Exception
	{
		Phone.choose(3);
		Phone.waitScreen(36, 5);
		assertEquals(2, game.gameState.menuMode);
		// '*': the online leaderboard, page 1 of the stand-in's seven players.
		Phone.press('*');
		// menuMode 1 is the online list and 2 is the local top five.
		Phone.waitFor("page 1", 10, () -> game.gameState.menuMode == 1 && "AMIT".equals(game.leaderNames[0]));
		assertEquals(7, game.leaderTotal);
		assertEquals(0, game.gameState.pageIndex);
		assertArrayEquals(new String[] {"AMIT", "BINA", "CHETAN", "DEV", "ESHA"}, game.leaderNames);
		assertArrayEquals(new String[] {"7000", "6000", "5000", "4000", "3000"}, game.leaderScores);
		// RIGHT: page 2, the last two.
		Phone.press(Phone.RIGHT);
		Phone.waitFor("page 2", 10, () -> "FARAH".equals(game.leaderNames[0]));
		assertEquals(1, game.gameState.pageIndex);
		// A short last page leaves the remaining rows empty.
		assertArrayEquals(new String[] {"FARAH", "GOPAL", "", "", ""}, game.leaderNames);
		assertArrayEquals(new String[] {"2000", "1000", "", "", ""}, game.leaderScores);
		// RIGHT on the last page: stays.
		Phone.press(Phone.RIGHT);
		// A fixed pause, since nothing is expected to change.
		BaseCanvas.sleep(500);
		assertEquals(1, game.gameState.pageIndex);
		assertEquals("FARAH", game.leaderNames[0]);
		// LEFT: page 1, which the server refuses this time (a '-' in the reply's header): the rows stay cleared and
		// the total stays.
		answering(200, "ERROR$-1#", () ->
		{
			Phone.press(Phone.LEFT);
			// A refusal arrives with status 200, so the game receives the body and judges it
			// itself.
			Phone.waitFor("the refusal", 10, () -> "ERROR$-1#".equals(game.message));
			BaseCanvas.sleep(300);
		});
		assertEquals(0, game.gameState.pageIndex);
		assertEquals(7, game.leaderTotal);
		assertArrayEquals(new String[] {"", "", "", "", ""}, game.leaderNames);
		// '*' again: the local top five; R: the menu.
		Phone.press('*');
		assertEquals(2, game.gameState.menuMode);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
	}

	@Test
	public void c_registerThenLogIn() throws Exception
	{
		toPlayOnline();
		// 44 "Online scores" -> 45 log in; its 4th field is "Register" -> 46 choose a name.
		Phone.press(Phone.FIRE);
		Phone.waitScreen(45, 5);
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertEquals(3, game.gameState.activeField);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(46, 5);
		type("RAVI");
		Phone.press(Phone.SOFT_LEFT);
		// The stand-in issues the name and a password; the game shows them (48).
		Phone.waitScreen(48, 10);
		name = game.gameState.username;
		password = game.gameState.password;
		assertEquals("RAVI", name);
		// The issued password is four digits.
		assertTrue(password, password.matches("[0-9]{4}"));
		// A wrong password, the issued one with a '&' typed after it, is refused (47): the '&' goes to the server
		// encoded, as part of the password. L goes back to the log-in screen (45).
		logIn(name, password + "&");
		Phone.waitScreen(47, 10);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(45, 5);
		// The issued name and password log in (50: logged in, L submits the score: d_).
		logIn(name, password);
		Phone.waitScreen(50, 10);
		assertEquals(name, game.gameState.username);
		assertEquals(password, game.gameState.password);
	}

	@Test
	public void d_submitScore() throws Exception
	{
		// Goes on from c_, logged in (50).
		Phone.waitScreen(50, 1);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(51, 10);
		// Checked directly on the server, where entries appear as #name$score#.
		assertTrue(ask("/app/api2/leaderboard.jsp?u=&p=1&s=20&appid=APP_ID").indexOf("#" + name + "$" + SCORE + "#") >= 0);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 5);
		// Once more, with the server unreachable (a proxy that answers 503): the failure screen 52.
		toPlayOnline();
		Phone.press(Phone.FIRE);
		Phone.waitScreen(45, 5);
		logIn(name, password);
		Phone.waitScreen(50, 10);
		// A 503 is not 200, so the request ends in mode 0 with no body.
		answering(503, "", () ->
		{
			Phone.press(Phone.FIRE);
			Phone.waitScreen(52, 10);
		});
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 5);
	}

	@Test
	public void e_promoLinksReachTheHost()
	{
		// Exit with fbLogin on: 57 offers the Facebook link (L); R goes on to the exit question, R there back to the menu.
		// L stays down past the key repeat (10 frames of 100 ms), as in MicroEmulator's window, whose dialog takes the
		// key's release: one link.
		Phone.choose(4);
		Phone.waitScreen(57, 5);
		Phone.hold(Phone.SOFT_LEFT, 1500);
		String auth = "http://promo.example/getpromo/fbauth.php?id=" + game.userId + "&gameid=raone";
		// Exactly one link, because platformRequest clears the keys and the held key can neither
		// repeat nor fire again.
		assertEquals(1, linked(auth));
		assertEquals(57, game.gameState.SCREEN);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(19, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
		// 44's second item (Facebook) hands the score to the promo page; the game stays on 44 and answers keys.
		toPlayOnline();
		Phone.press(Phone.DOWN);
		assertEquals(1, game.gameState.selectedIndex);
		Phone.press(Phone.FIRE);
		String login = "http://promo.example/getpromo/loginfb.php?id=" + game.userId + "&gameid=GAME_ID&score=" + SCORE;
		Phone.waitFor("the link of 44", 5, () -> linked(login) > 0);
		// Handing a link to the host leaves the screen as it was.
		assertEquals(44, game.gameState.SCREEN);
		assertTrue(game.userId, game.userId.length() > 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
	}

	// From the menu to 44 ("Play online") the way a finished game gets there: the pipe puzzle's finish screen (39)
	// goes to the end text (55), a score in the local top five to the name entry (54, which shows the breakdown and
	// recomputes the score from the game's totals), then the high scores (36) and on to 44. Set up as the stages and
	// PipePuzzle leave it: the totals addLevelScore adds up, their sum in gameState.score, and SCREEN = 39 (the water
	// reached the end); the rest is the game's own drawing and keys.
	static void toPlayOnline()
	{
		Phone.waitScreen(4, 5);
		// These totals give SCORE by the breakdown above.
		game.totalTime = 95;
		game.totalKills = 12;
		game.totalHits = 2;
		game.totalBonus = 2;
		game.gameState.score = SCORE;
		game.gameState.SCREEN = 39;
		Phone.waitScreen(55, 5);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(54, 5);
		// One tap of '2' types A, the first letter on that key.
		Phone.press('2');
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(36, 5);
		assertTrue(game.leaderboardOpen);
		assertEquals(SCORE, game.gameState.score);
		// The new score heads the local table.
		assertEquals(SCORE, game.gameState.scores[0]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(44, 5);
		assertEquals(0, game.gameState.selectedIndex);
	}

	// On 45 or 48: name, DOWN, password, DOWN to the OK field, FIRE.
	static void logIn(String user, String pass)
	{
		assertEquals(0, game.gameState.activeField);
		type(user);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.gameState.activeField);
		type(pass);
		Phone.press(Phone.DOWN);
		assertEquals(2, game.gameState.activeField);
		Phone.press(Phone.FIRE);
	}

	// Types into the active field by multi-tap. RIGHT moves the cursor on, but the next press of the same key
	// still cycles that key's letters (as it does after DOWN to the next field); so before a character on the same
	// key, and after the last one, this waits for the entry to move the cursor on by itself (20 frames).
	static void type(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int key = keyOf(c);
			int position = cursor();
			// One tap more than the letter's index: R is third in PQRS7, so '7' is pressed three
			// times.
			for (int tap = 0; tap <= KEYS[key].indexOf(c); tap++)
			{
				// '0' + key is the digit's char code; key 10 is '*'.
				Phone.press(key == 10 ? '*' : '0' + key);
			}
			assertEquals("typed at " + position, c, field().charAt(position));
			if (i + 1 < text.length() && keyOf(text.charAt(i + 1)) != key)
			{
				Phone.press(Phone.RIGHT);
			}
			Phone.waitFor("the cursor after " + c, 8, () -> cursor() == position + 1);
		}
	}

	static int keyOf(char c)
	{
		for (int key = 0; key < KEYS.length; key++)
		{
			if (KEYS[key].indexOf(c) >= 0)
			{
				return key;
			}
		}
		throw new AssertionError("no key types " + c);
	}

	static int cursor()
	{
		// Field 0 is the name; any other field uses the password.
		return game.gameState.activeField == 0 ? game.gameState.usernamePos : game.gameState.passwordPos;
	}

	static StringBuffer field()
	{
		return game.gameState.activeField == 0 ? game.gameState.usernameBuf : game.gameState.passwordBuf;
	}

	// How often the game handed the URL to the host.
	static int linked(String url)
	{
		synchronized (links)
		{
			return Collections.frequency(links, url);
		}
	}

	// Works the keys while the proxy setting points at a server that answers every request with the status and reply.
	static void answering(int status, String reply, Runnable keys) throws Exception
	{
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = reply.getBytes("UTF-8");
			// -1 tells HttpServer there is no body; a length of 0 would mean chunked.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only the port changes; the host stays 127.0.0.1.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try
		{
			keys.run();
		}
		finally
		{
			// Restored even on failure, so later tests reach the score server again.
			System.setProperty("http.proxyPort", String.valueOf(port));
			server.stop(0);
		}
	}

	// Asks the stand-in directly (not through the proxy).
	static String ask(String pathAndQuery) throws Exception
	{
		// NO_PROXY ignores the proxy properties, and the timeouts make a hung request fail instead
		// of hanging the test.
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection(Proxy.NO_PROXY);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try
		{
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1; )
			{
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			c.disconnect();
		}
	}

	static int freePort() throws Exception
	{
		// Port 0 asks the system for a free port, which is released again so the server can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		try
		{
			return socket.getLocalPort();
		}
		finally
		{
			socket.close();
		}
	}
}
