/**
 * Keeps a wrapping selection index for one menu list and turns raw key codes into moves and
 * soft-key results. Orientation 'H' moves hIndex, 'V' moves vIndex and '+' moves both. The
 * constructor sets only vCount unless the orientation is 'H', so a '+' cursor needs setRange
 * before it has a horizontal count.
 */
public class InventoryCursor {

    public int id;
    public char orientation; //判断上下选还是左右选，'+'为两者皆可
    public int hIndex, vIndex, hCount, vCount;
    private final InventoryScreen owner;

    public InventoryCursor(InventoryScreen owner, int id, int count, char orientation) {
        this.owner = owner;
        this.id = id;
        this.orientation = orientation;
        if (orientation == 'H') {
            hCount = count;
            hIndex = 0;
        } else {
            vCount = count;
            vIndex = 0;
        }
    }

    public void setRange(int hCount, int vCount) {
        if (orientation == '+' || orientation == 'H') {
            this.hCount = hCount;
        }
        if (orientation == '+' || orientation == 'V') {
            this.vCount = vCount;
        }
    }

    /**
     * Moves first and then reports: -6 returns -1, -7 returns -2 and any other key returns 0. The
     * index wraps at both ends; with a count of 6, left from 0 gives 5 and right from 5 gives 0.
     */
    public int handleKey(int key) {
        if (orientation == '+' || orientation == 'H') {
            switch (key) {
                case -3: //左选
                    hIndex = --hIndex < 0 ? hCount - 1 : hIndex;
                    break;
                case -4: //右选
                    hIndex = ++hIndex > hCount - 1 ? 0 : hIndex;
                    break;
            }
        }
        if (orientation == '+' || orientation == 'V') {
            switch (key) {
                case -1: //上选
                    vIndex = --vIndex < 0 ? vCount - 1 : vIndex;
                    break;
                case -2: //下选
                    vIndex = ++vIndex > vCount - 1 ? 0 : vIndex;
                    break;
            }
        }
        switch (key) {
            case -6: //左软键
                return -1;
            case -7: //右软键
                return -2;
        }
        return 0;
    }
}
