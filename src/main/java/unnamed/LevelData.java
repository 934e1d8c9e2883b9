package unnamed;

/**
 * The level set: rooms, their links and layouts, and the per-level tables. Rooms run 0 to 218 and
 * level ids 0 to 11 (0 tutorial, 1 to 10 arcade, 11 all seven time trials). Room r of the set uses
 * layout r of the "/layout" resource; every room no level uses points at layout 189, a plain wall.
 */
public class LevelData {
    /**
     * Room to layout 0..189.
     */
    public static final short[] layoutOfRoom = new short[219];
    /**
     * Per room: 0x40 dark room, 0x20 switches must be pressed in order.
     */
    public static final byte[] roomFlags = new byte[219];
    /**
     * Per room: the tile set, an effectImages slot. 2 is the castle grounds, where the floor is
     * tile 7 and the time trial goal (57) works; 4 and 5 give the cave and greenhouse exits.
     */
    public static final byte[] tileSetOfRoom = new byte[219];
    /**
     * Per room: -1, or a value that reserves flag bit 0. No room reserves it.
     */
    public static final short[] altIndex = new short[219];
    /**
     * Per room: the neighbour room {0 up, 1 down, 2 right, 3 left}, -1 for none. A player leaves
     * over an open edge cell, or by stairs, to the room linked in that direction.
     */
    public static final short[][] neighbourRooms = new short[219][4];
    /**
     * The first room of each level id; it holds the start code 125.
     */
    public static final short[] levelStart = {0, 2, 3, 5, 7, 9, 11, 13, 14, 16, 18, 20};
    /**
     * Per level: 1 keeps door, item and switch state per layout instead of per room.
     */
    public static final byte[] layoutMode = new byte[12];
    /**
     * Per time trial (trialIndex 0..6): what layout codes -99..-90 become. Codes -99..-93 mark
     * seven places for the trial target (item 16, code -67): row n puts it at -99 + n and plain floor at
     * the others. Code -92 is a wall in rows 1, 3 and 5 and floor in the others.
     */
    public static final byte[][] trialCodes = {
            {-67, 7, 7, 7, 7, 7, 7, 7, 7, 7},
            {7, -67, 7, 7, 7, 7, 7, 20, 7, 7},
            {7, 7, -67, 7, 7, 7, 7, 7, 7, 7},
            {7, 7, 7, -67, 7, 7, 7, 20, 7, 7},
            {7, 7, 7, 7, -67, 7, 7, 7, 7, 7},
            {7, 7, 7, 7, 7, -67, 7, 20, 7, 7},
            {7, 7, 7, 7, 7, 7, -67, 7, 7, 7},
    };
    /**
     * Per level: the dialogs of layout codes -89..-80 (entries 0..9, shown on arrival, or by the
     * sign above) and -79..-68 (entries 10..21, shown once).
     */
    public static final String[][] dialogTexts = new String[12][22];
    public static final byte[][] dialogSkipFlags = new byte[12][22];
    /**
     * Per level: the time in ms under which the 1000 point time bonus is given.
     */
    public static final int[] parTimes = {120000, 40000, 60000, 60000, 60000, 60000, 90000, 60000, 60000, 60000, 60000, 40000};
    /**
     * Per level: the room in which a time trial starts with its briefing; -1 for none.
     */
    public static final short[] trialBriefingRooms = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 20};
    public static final String[] levelNames = {
            "Tutorial", "Dungeon Halls", "Spider Cellar", "Twin Stairs", "Dark Passage", "Cave Steps",
            "Switch Room", "Greenhouse", "Castle Grounds", "Lights Out", "Last Stretch", "Time Trial"};

    static {
        // room, layout, tile set, flags, up, down, right, left
        short[] rooms = {
                0, 0, 0, 0x00, -1, -1, 1, -1,
                1, 1, 0, 0x00, -1, -1, -1, 0,
                2, 2, 0, 0x00, -1, -1, -1, -1,
                3, 3, 0, 0x00, -1, 4, -1, -1,
                4, 4, 0, 0x00, 3, -1, -1, -1,
                5, 5, 0, 0x00, 6, -1, -1, -1,
                6, 6, 0, 0x00, -1, 5, -1, -1,
                7, 7, 0, 0x40, -1, -1, 8, -1,
                8, 8, 0, 0x00, -1, -1, -1, 7,
                9, 9, 4, 0x00, -1, -1, -1, 10,
                10, 10, 4, 0x00, -1, -1, 9, -1,
                11, 11, 0, 0x20, 12, -1, -1, -1,
                12, 12, 0, 0x00, -1, 11, -1, -1,
                13, 13, 5, 0x00, -1, -1, -1, -1,
                14, 14, 2, 0x00, -1, -1, -1, 15,
                15, 15, 2, 0x00, -1, -1, 14, -1,
                16, 16, 0, 0x40, -1, -1, 17, -1,
                17, 17, 0, 0x40, -1, -1, -1, 16,
                18, 18, 2, 0x00, -1, 19, -1, -1,
                19, 19, 0, 0x00, 18, -1, -1, -1,
                20, 20, 2, 0x00, -1, -1, 21, -1,
                21, 21, 2, 0x00, -1, -1, -1, 20,
        };
        for (int r = 218; r >= 0; r--) {
            layoutOfRoom[r] = 189;
            altIndex[r] = -1;
            neighbourRooms[r][0] = neighbourRooms[r][1] = neighbourRooms[r][2] = neighbourRooms[r][3] = -1;
        }
        for (int i = 0; i < rooms.length; i += 8) {
            int r = rooms[i];
            layoutOfRoom[r] = rooms[i + 1];
            tileSetOfRoom[r] = (byte) rooms[i + 2];
            roomFlags[r] = (byte) rooms[i + 3];
            for (int d = 0; d < 4; d++)
                neighbourRooms[r][d] = rooms[i + 4 + d];
        }

        dialogTexts[0][0] = "Welcome to the tutorial. Walk with the arrow keys. Cast a spell to the left or right with the Shoot keys of the controls you chose: 2 and 3 for the first, 7 and 5 for the second, 1 and 3 for the third.";
        dialogTexts[0][1] = "Walk over the things on the floor to pick them up for points.";
        dialogTexts[0][10] = "This door is locked. Find the yellow key, then walk into the door.";
        dialogTexts[0][11] = "Step on every switch in this room to open the gate.";
        dialogTexts[0][12] = "The trap door is the way out. Walk onto it.";
        dialogTexts[1][10] = "Imps climb out of the holes in the floor. Keep moving!";
        dialogTexts[2][11] = "The trap door is at the bottom of this cellar.";
        dialogTexts[3][0] = "Stairs lead to the room above. Walk onto them to climb.";
        dialogTexts[4][0] = "It is dark here. Only the cells around you can be seen.";
        dialogTexts[5][0] = "The steps at the ends of this cave lead to the next cave.";
        dialogTexts[6][10] = "These switches must be pressed in the right order. Watch them light up.";
        dialogTexts[7][10] = "A cracked wall breaks when a spell hits it.";
        dialogTexts[8][0] = "Keep off the red tiles on the grounds.";
        dialogTexts[9][0] = "The lights are out again. Feel your way to the exit.";
        dialogTexts[10][0] = "The last stretch. The exit is in the dungeon below.";
        for (int l = 1; l <= 10; l++)
            for (int d = 0; d < 22; d++)
                dialogSkipFlags[l][d] = 1;
    }
}
