/*
 * Drives the client engine headlessly through packets and frames and checks what reaches the
 * world: the player and level after entering, units appearing, moving and going, opcodes routed to
 * unit scripts, key-driven movement and attacks, target picking, path legs and drawing. Every test
 * starts from the state built in enterTheWorld. receive pushes one packet through KeyInput and has
 * the canvas handle it, and frames advances time by ticking with short sleeps, because movement
 * follows the clock. Host supplies the engine, builds packets from an opcode and a hex body, and
 * reports the opcodes the client sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
    static {
        // Runs once when the class loads, before any @Before method asks Host for the engine.
        Host.init();
    }

    private GameConfig canvas;

    /* The role 1001 "Liu", a teleport to level 0 of map0.dat at (100, 120), the server ready. */
    @Before
    public void enterTheWorld() throws Exception {
        canvas = Host.engine();
        receive(189, "000003e9 0003 4c6975");
        receive(336, "00000000 00000000 00000064 00000078");
        receive(190, "");
        canvas.tick();
        Host.sent();
    }

    private void receive(int opcode, String hex) throws Exception {
        KeyInput.handlePacket(Host.packet(opcode, hex));
        // The canvas handles the packet straight away, so a check right after receive sees its
        // effect without a tick, except where a handler waits for the next frame.
        canvas.handlePackets();
    }

    private void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            // The 5 ms sleep lets the clock move between ticks, so 40 frames span at least 200 ms
            // of motion.
            Thread.sleep(5);
        }
    }

    private Unit npc(int id, int x, int y) throws Exception {
        // The id as eight hex digits, e.g. 3001 becomes 00000bb9, which is why later packets name
        // this NPC 00000bb9.
        String hexId = String.format("%08x", id);
        // The 114 packet makes a kind-6 unit with this id, the 193 packet puts it at x, y in four
        // hex digits each (200 is 00c8), and one frame applies both before the lookup.
        receive(114, "06 00001001 " + hexId + " 0000");
        receive(193, "86 " + hexId + " 0001 " + String.format("%04x %04x", x, y));
        frames(1);
        return GameWorld.getEntityById(id);
    }

    @Test
    public void thePlayerIsMadeTheLevelLoadsAndTheCameraFollows() throws Exception {
        AutoBattle player = GameWorld.player;
        assertNotNull(player);
        assertEquals("Liu", player.name);
        assertEquals(1001, KeyInput.getSessionId());
        assertEquals("Start", GameWorld.instance.getLevelName());
        assertEquals(640, GameWorld.currentLevel.width);
        assertEquals(100, player.actor.posX);
        assertEquals(120, player.actor.posY);
        player.actor.setPosition(500, 400);
        frames(1);
        // The camera centres on the player but is clamped to the 640-wide level; with a view 240
        // wide this is min(500 - 120, 640 - 240) = 380.
        assertEquals(Math.min(500 - GameConfig.viewWidth / 2, 640 - GameConfig.viewWidth), GameWorld.cameraX);
        assertEquals(Math.min(400 - GameConfig.viewHeight / 2, 480 - GameConfig.viewHeight), GameWorld.cameraY);
    }

    @Test
    public void unitsAppearMoveAndGoAsPacketsSay() throws Exception {
        Unit npc = npc(3001, 200, 150);
        assertEquals(6, npc.kind);
        assertEquals(200, npc.actor.posX);
        assertTrue("the client asks for its details", Host.sent().contains(196));
        // Moves 3001 to 280, 150 (0118, 0096); the move is timed, so after 100 ms the unit is
        // between the ends and after a further 1.1 s it has arrived.
        receive(193, "d6 00000bb9 0001 0118 0096 00 00000000 50 ffffffff 0000");
        frames(1);
        Thread.sleep(100);
        frames(1);
        assertTrue(npc.actor.posX > 200 && npc.actor.posX < 280);
        Thread.sleep(1100);
        frames(2);
        assertEquals(280, npc.actor.posX);
        npc.actor.setMoveBonus(100);
        npc.actor.moveTo(440, 150, 0, 4, 80, npc);
        Thread.sleep(500);
        frames(1);
        assertTrue("a bonus of 100 doubles the speed", npc.actor.posX > 340 && npc.actor.posX < 440);

        // A kind-1 unit with id 2002 (000007d2), placed at x 150 (0096); its arrival makes the
        // client send opcode 348.
        receive(114, "01 00000001 000007d2");
        receive(193, "81 000007d2 8001 00000000 0096 00c8");
        frames(1);
        Unit other = GameWorld.getEntityById(2002);
        assertEquals(1, other.kind);
        assertEquals(150, other.actor.posX);
        assertTrue(Host.sent().contains(348));
        npc(3002, 220, 150);
        // Opcode 194 removes 2002 by id, and its entry in the kind-and-cell lookup must go with it
        // even though NPC 3002 was added in between.
        receive(194, "000007d2");
        frames(2);
        assertNull(GameWorld.getEntityById(2002));
        assertNull("two NPCs of one kind and cell keep no other's key", GameWorld.getEntityAt(1, other.packedCell));
        // The 86 form of opcode 114 removes 3001 at once, with no frame, and marks the Unit object
        // removed.
        receive(114, "86 00001001 00000bb9");
        assertNull(GameWorld.getEntityById(3001));
        assertTrue(npc.removed);
    }

    @Test
    public void eachOpcodeReachesItsHandler() throws Exception {
        Unit npc = npc(3001, 150, 120);
        receive(134, "00000bb9 00000002 00000003 04 05 00000006 00000007");
        receive(136, "01 00000bb9 00000032 00000014");
        receive(186, "00000bb9 00000001 00000002");
        receive(297, "00000bb9 00000001 00000002");
        receive(195, "00000bb9 00000001 0002 0003 04 0005");
        // The 195 packet's command 10150 is not among the script's calls until the frame runs;
        // after it, each of the five commands has been seen exactly once.
        assertEquals("specials wait for the next frame", 0, SpriteTest.count(npc.vm, ",10150,"));
        frames(1);
        for (int command : new int[] { 10070, 10130, 10060, 10061, 10150 }) {
            assertEquals(command + " reached the unit's script", 1, SpriteTest.count(npc.vm, "," + command + ","));
        }
    }

    @Test
    public void heldKeysMoveThePlayerToTheLevelEdgeAndSyncIt() throws Exception {
        AutoBattle player = GameWorld.player;
        KeyInput.keyChanged(2, true);
        frames(40);
        KeyInput.keyChanged(2, false);
        frames(2);
        // Key 2 moves left; 40 frames take the player from 100 to the level edge, where it stops
        // at x 4 and keeps facing 2.
        assertEquals("stopped by the level's left edge", 4, player.actor.posX);
        assertEquals(2, player.actor.dirX);
        assertTrue("its position went to the server", Host.sent().contains(105));

        player.actor.setPosition(300, 150);
        KeyInput.keyChanged(3, true);
        frames(10);
        // From 300, key 3 moves right until the wall at 320 holds the player at 316, 4 short, as
        // at the left edge.
        assertEquals("stopped by the wall at x 320", 316, player.actor.posX);
        KeyInput.keyChanged(3, false);

        Unit npc = npc(3001, 330, 150);
        // With 3001 selected as target, one press and release of key 4 makes that unit's script
        // receive 10140 once.
        player.selectById(3001);
        KeyInput.keyChanged(4, true);
        KeyInput.keyChanged(4, false);
        frames(1);
        assertTrue("fire attacks the target", SpriteTest.count(npc.vm, ",10140,") == 1);
    }

    @Test
    public void targetsArePickedNearestNextAndByIdAndDroppedOutOfRange() throws Exception {
        AutoBattle player = GameWorld.player;
        Unit near = npc(3001, 110, 120), far = npc(3002, 150, 120);
        // The player stands at 100, 120, so 3001 at 110 is nearest; applyLastAttacker then steps
        // to the next candidate and wraps round.
        player.selectNearest();
        assertSame(near, player.target);
        player.applyLastAttacker();
        assertSame("the next one out", far, player.target);
        player.applyLastAttacker();
        assertSame("round again", near, player.target);
        player.selectById(3002);
        assertSame(far, player.target);
        // Moving the target 50 past targetRange from the player makes refreshTarget drop it and
        // fall back to the nearest NPC.
        far.actor.setPosition(100 + GameConfig.targetRange + 50, 120);
        player.refreshTarget();
        assertSame("out of range: the nearest NPC instead", near, player.target);
    }

    @Test
    public void thePlayersPathEndsAndItsNextLegRuns() {
        Actor body = GameWorld.player.actor;
        // Updated 300 times with no frames or sleeps, the path still finishes: the body ends at
        // 158, past 150, not on the target point.
        body.moveToPath(150, 120, 0, 4, true, 0, KeyInput.now(), 40, GameWorld.player, false, -1);
        for (int i = 0; i < 300; i++) {
            body.update();
        }
        assertEquals("the second leg ends just past the predicted point", 158, body.posX);
    }

    @Test
    public void anActorDrawsItsLegsHpBarAndBubble() throws Exception {
        Unit npc = npc(3001, 0, 100);
        npc.actor.moveToPath(100, 100, 0, 4, true, 0, KeyInput.now(), 200, npc, false, -1);
        int farthest = 0;
        // Runs up to 60 frames until the NPC rests at 108 after having moved; farthest records the
        // first leg's run past 150 before the second leg brings it back.
        for (int i = 0; i < 60 && (npc.actor.posX != 108 || farthest == 0); i++) {
            frames(1);
            Thread.sleep(20);
            farthest = Math.max(farthest, npc.actor.posX);
        }
        assertTrue("the first leg runs ahead of the predicted point", farthest > 150);
        assertEquals("the second leg ends just past it", 108, npc.actor.posX);

        Inventory bag = new Inventory();
        bag.put(new Integer(3001), npc);
        // The NPC is put under its id in a bag set as this world attribute before painting; the
        // bar checks below depend on this set-up.
        GameWorld.instance.setAttribute("vmDataAttendantBag", bag);
        npc.maxHp = 100;
        npc.hp = 50;
        Image frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        canvas.paint(frame.getGraphics());
        // The bar's screen position: the unit's place less the camera offset, raised by one font
        // height plus 4.
        int x = npc.actor.posX - GameWorld.cameraX, y = npc.actor.posY - GameWorld.cameraY - KeyInput.font.getHeight() - 4;
        // At 50 of 100 hp the bar's left end is filled with 0xFF4200 and its right end stays
        // white, both sampled 2 pixels in from the ends and 1 below the top.
        assertEquals("the hp bar, half full", 0xFF4200, SpriteTest.pixel(frame, x - Actor.barWidth / 2 + 2, y + 1));
        assertEquals(0xFFFFFF, SpriteTest.pixel(frame, x + Actor.barWidth / 2 - 2, y + 1));
        npc.actor.setBubbleText("hello", 3);
        canvas.paint(frame.getGraphics());
        boolean bubble = false;
        // Scans the column above the bar for the bubble frame's colour 0x4f0900.
        for (int by = 0; by < y; by++) {
            bubble |= SpriteTest.pixel(frame, x, by) == 0x4f0900;
        }
        assertTrue("the bubble's frame above", bubble);
    }
}
