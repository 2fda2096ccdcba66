/**
 * Keeps GameObjects in a growable array where only the first count slots are in use, and grows it
 * by 20 slots when full. insert shifts later items right, remove shifts them left, and clear only
 * resets count.
 */
public class SpriteList {
    public GameObject[] items = new GameObject[10];
    public int count;

    public void copyTo(SpriteList other) {
        // Copies only the used slots; other.count is left unchanged.
        System.arraycopy(items, 0, other.items, 0, count);
    }

    public GameObject get(int index) {
        return items[index];
    }

    public void insert(GameObject object, int index) {
        if (count + 1 > items.length) {
            GameObject[] buffer = new GameObject[items.length + 20];
            System.arraycopy(items, 0, buffer, 0, count);
            items = buffer;
        }

        // Shifts slots index to count-1 up by one. For example, with count 3 and index 1, slots 1
        // and 2 move to 2 and 3.
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = object;
        ++count;
    }

    public void add(GameObject object) {
        if (count + 1 > items.length) {
            GameObject[] buffer = new GameObject[items.length + 20];
            System.arraycopy(items, 0, buffer, 0, count);
            items = buffer;
        }
        items[count++] = object;
    }

    public void remove(GameObject object) {
        // A single-item list is emptied whichever object is passed.
        if (count == 1) {
            count = 0;
            return;
        }

        int index = -1;

        for (int i = 0; i < count; ++i) {
            if (items[i] == object) {
                index = i;
                break;
            }
        }

        // An object that is not found leaves the list unchanged. After a removal, the vacated last
        // slot keeps its old reference.
        if (index != -1) {
            System.arraycopy(items, index + 1, items, index, count - (index + 1));
            --count;
        }
    }

    public void clear() {
        count = 0;
    }
}
