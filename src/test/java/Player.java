/*
 * Plays a stage until its number changes. playStage owns the deadline and the screen checks and
 * hands each moment of play to step, which walks to the nearest enemy, turns toward it and
 * strikes, or to tutorialStep while stage 1's tutorial runs. The static game is copied from
 * Phone.game by playStage, so Phone must have started the MIDlet before any of this runs.
 */
import org.microemu.MIDletBridge;

// Plays the stages as a person would: walks to the nearest standing enemy and strikes it, through the tutorial's steps on stage 1.
final class Player
{
	static GameView game;

	private static int x()
	{
		// playerX carries 8 extra low bits; shifting them off gives the unit that entities' column
		// 3 is compared in.
		return game.playerX >> 8;
	}

	private static void down(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	private static void up(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	private static void hold(int keyCode, int millis)
	{
		down(keyCode);
		BaseCanvas.sleep(millis);
		up(keyCode);
		BaseCanvas.sleep(60);
	}

	// Plays on until the game leaves the stage: the next stage's loading, or another screen than play and its hints.
	static void playStage(int seconds)
	{
		game = Phone.game;
		int stage = game.stage;
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Ends on a stage change or on the deadline; the check after the loop tells which
		// happened.
		while (game.stage == stage && System.currentTimeMillis() < end)
		{
			int screen = game.gameState.SCREEN;
			if (screen == 28 || screen == 29)
			{
				Phone.press(Phone.FIRE);
			}
			else if (screen == 12 && game.level.entities != null && !game.loading)
			{
				step();
			}
			else if (screen != 11 && screen != 12)
			{
				// Any screen besides 11 and 12 that FIRE does not pass, such as 26 after a death,
				// fails the test at once.
				throw new AssertionError("stage " + stage + " left for screen " + screen);
			}
			else
			{
				BaseCanvas.sleep(100);
			}
		}
		if (game.stage == stage)
		{
			throw new AssertionError("stage " + stage + " not finished in " + seconds + " s");
		}
	}

	private static void step()
	{
		EnemyAi level = game.level;
		if (game.stage == 1 && game.tutorial)
		{
			tutorialStep(level);
			return;
		}
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		// Nearest by horizontal distance, skipping rows whose column 5 is 11 or 6 or whose column
		// 16 is 1; with a strict < a tie keeps the lower index.
		for (int i = 0; i < game.enemyCount; i++)
		{
			short[] e = level.entities[i];
			if (e[5] != 11 && e[5] != 6 && e[16] != 1 && Math.abs(e[3] - x()) < bestDistance)
			{
				bestDistance = Math.abs(e[3] - x());
				best = i;
			}
		}
		if (best == -1)
		{
			// With no enemy left after stage 4's boss, the player walks until x() lies from 10
			// left to 20 right of the item, then presses '4'.
			if (game.stage == 4 && game.bossDefeated)
			{
				int item = game.entities[game.itemIndex][0];
				if (x() < item - 10)
				{
					hold(Phone.RIGHT, 110);
				}
				else if (x() > item + 20)
				{
					hold(Phone.LEFT, 110);
				}
				else
				{
					Phone.press('4');
				}
				return;
			}
			BaseCanvas.sleep(100);
			return;
		}
		short[] e = level.entities[best];
		boolean right = e[3] >= x();
		// For an enemy at 300 and a player at 200, want is 260, so RIGHT is held until x() is
		// between 253 and 267.
		int want = right ? e[3] - 40 : e[3] + 44;
		if (e[5] == 23 || e[5] == 25)
		{
			Phone.press(Phone.UP);
		}
		else if (Math.abs(x() - want) > 7)
		{
			hold(x() < want ? Phone.RIGHT : Phone.LEFT, 110);
		}
		else if (game.direction != (right ? 1 : 0))
		{
			hold(right ? Phone.RIGHT : Phone.LEFT, 60);
		}
		else
		{
			hold(Phone.FIRE, 600);
		}
	}

	// The stage-1 tutorial takes each step's keys only (comboStep).
	private static void tutorialStep(EnemyAi level)
	{
		// Each case sends one step's keys and returns; the game advances comboStep, and the next
		// call acts on the new value.
		switch (game.comboStep)
		{
			case 0:
				Phone.press(Phone.RIGHT);
				break;
			case 1:
				down(Phone.UP);
				BaseCanvas.sleep(150);
				up(Phone.UP);
				hold(Phone.RIGHT, 900);
				BaseCanvas.sleep(400);
				break;
			case 2:
				Phone.press('9');
				break;
			case 3:
				if (level.entities[0][5] != 20)
				{
					Phone.press(Phone.FIRE);
					BaseCanvas.sleep(1500);
				}
				else
				{
					hold(Phone.RIGHT, 150);
				}
				break;
			case 4:
				if (level.entities[0][5] == 11)
				{
					hold(Phone.RIGHT, 150);
				}
				else
				{
					Phone.press('7');
				}
				break;
			case 5:
				if (game.weapon != 1)
				{
					Phone.press('9');
				}
				else
				{
					Phone.press(Phone.FIRE);
				}
				break;
			default:
				BaseCanvas.sleep(100);
		}
	}
}
