/*
 * Deduplicates strings: intern returns the String already stored with the same characters, or
 * stores and returns the new one, and accepts either a String or a char array. Storage follows the
 * HashMap scheme, with a table of chained Entry bins indexed by hash & (length - 1) that resize
 * doubles once count passes threshold. A chain that grows past eight entries becomes a red-black
 * tree of TreeEntry nodes once the table has at least 64 slots. When resize splits a tree and a
 * half keeps six or fewer nodes, that half goes back to a plain chain. Lookups compare stored
 * Strings with any CharSequence by content, so a char array is copied into a String only when it
 * is new.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * A minimal hash set that maps strings and char arrays to shared String instances.
 * Long bins are converted to red-black trees, as in {@link java.util.HashMap}.
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class StringPool {

    // Wraps a char array as a CharSequence, so a lookup can compare it with stored Strings without
    // first allocating a String.
    private static class CharArraySequence implements CharSequence {
        char[] chars;

        @Override // java.lang.CharSequence
        public int length() {
            return this.chars.length;
        }

        @Override // java.lang.CharSequence
        public char charAt(int i) {
            return this.chars[i];
        }

        @Override // java.lang.CharSequence
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException("subSequence(int,int)");
        }

        @Override // java.lang.Object
        public String toString() {
            return new String(this.chars);
        }

        @Override // java.lang.Object
        public int hashCode() {
            // Uses the same formula as String.hashCode, so an array and a String with equal
            // characters land in the same bin; {'a','b'} gives 97*31+98 = 3105, the same as
            // "ab".hashCode().
            int h = 0;
            for (int off = 0; off < this.chars.length; off++) {
                h = (31 * h) + this.chars[off];
            }
            return h;
        }
    }

    static final int DEFAULT_CAPACITY = 16;
    static final int MAXIMUM_CAPACITY = 1073741824;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    static final int MIN_TREEIFY_CAPACITY = 64;
    static final int TREEIFY_THRESHOLD = 8;
    static final int UNTREEIFY_THRESHOLD = 6;
    final float loadFactor = 0.75f;
    // Null until the first addEntry calls resize. Lengths start at 16 and double, so (length - 1)
    // & hash works as an index mask.
    transient Entry[] table;
    transient int count;
    // The count above which addEntry resizes: 0.75 of the capacity, for example 12 for 16 slots.
    int threshold;
    // Reused by every intern(char[]) call to wrap the caller's array during the lookup.
    CharArraySequence scratch = new CharArraySequence();

    // Chain node holding the key's String hash, so a lookup can skip a node by comparing hashes
    // before comparing characters.
    static class Entry {
        final int hash;
        final String key;
        Entry next;

        Entry(int hash, String key, Entry next) {
            this.hash = hash;
            this.key = key;
            this.next = next;
        }
    }

    public int size() {
        return this.count;
    }

    public String intern(String str) {
        // Looking up before adding keeps each content stored once; addEntry is only reached after
        // this lookup has failed.
        int hash = str.hashCode();
        Entry entry = getNode(hash, str);
        if (entry == null) {
            addEntry(hash, str);
            return str;
        }
        return entry.key;
    }

    // The whole array is used. The pool keeps a new String built from the array, not the array
    // itself, so the caller may reuse the array afterwards.
    public String intern(char[] charsWithLen) {
        this.scratch.chars = charsWithLen;
        int hash = this.scratch.hashCode();
        Entry entry = getNode(hash, this.scratch);
        if (entry == null) {
            String str = this.scratch.toString();
            addEntry(hash, str);
            return str;
        }
        return entry.key;
    }

    void addEntry(int hash, String key) {
        Entry[] entryArr = this.table;
        int n;
        // The first insert creates the 16-slot table.
        if (entryArr == null || (n = entryArr.length) == 0) {
            entryArr = resize();
            n = entryArr.length;
        }
        // With 16 slots, hash 21 selects index 21 & 15 = 5.
        int i = (n - 1) & hash;
        Entry e = entryArr[i];
        if (e == null) {
            entryArr[i] = new Entry(hash, key, null);
        } else {
            Entry entry = null;
            String k;
            // These checks would find an equal key already in the bin; intern only calls here
            // after a failed lookup, as the assert below states.
            if (e.hash == hash && ((k = e.key) == key || key.equals(k))) {
                entry = e;
            } else if (e instanceof TreeEntry) {
                entry = ((TreeEntry) e).putTreeVal(entryArr, hash, key);
            } else {
                // binCount counts the nodes passed after the head.
                int binCount = 0;
                while (true) {
                    Entry e2 = e.next;
                    entry = e2;
                    if (e2 == null) {
                        e.next = new Entry(hash, key, null);
                        // binCount reaches 7 only when the chain already held eight entries, so
                        // appending a ninth triggers treeifyBin.
                        if (binCount >= 7) {
                            treeifyBin(entryArr, hash);
                            break;
                        }
                        break;
                    } else {
                        if (entry.hash == hash && ((k = entry.key) == key || key.equals(k))) {
                            break;
                        }
                        e = entry;
                        binCount++;
                    }
                }
            }
            assert entry == null;
        }
        // Growth is checked after insertion: with 16 slots, the 13th string pushes count past 12
        // and the table doubles to 32.
        this.count++;
        if (this.count > this.threshold) {
            resize();
        }
    }

    void treeifyBin(Entry[] tab, int hash) {
        // Below 64 slots (MIN_TREEIFY_CAPACITY), a long chain is handled by doubling the table,
        // which spreads its entries over two bins, instead of building a tree.
        if (tab == null || tab.length < 64) {
            resize();
            return;
        }
        int i = (tab.length - 1) & hash;
        Entry e = tab[i];
        if (e != null) {
            TreeEntry hd = null;
            TreeEntry tl = null;
            // Copies the chain into TreeEntry nodes in the same order, linked both ways through
            // next and prev, before treeify builds the tree over them.
            do {
                TreeEntry p = new TreeEntry(e.hash, e.key, null);
                if (tl == null) {
                    hd = p;
                } else {
                    p.prev = tl;
                    tl.next = p;
                }
                tl = p;
                e = e.next;
            } while (e != null);
            tab[i] = hd;
            if (hd != null) {
                hd.treeify(tab);
            }
        }
    }

    final Entry[] resize() {
        int newCap;
        int newThr;
        Entry[] oldTab = this.table;
        // After the first call, capacity and threshold both double on each call. At the maximum
        // capacity the threshold becomes Integer.MAX_VALUE and the table stops growing.
        int oldCap = oldTab == null ? 0 : oldTab.length;
        int oldThr = this.threshold;
        if (oldCap > 0) {
            if (oldCap >= 1073741824) {
                this.threshold = Integer.MAX_VALUE;
                return oldTab;
            }
            newCap = oldCap << 1;
            // The threshold is doubled directly only when the old table had at least 16 slots;
            // otherwise it is recomputed below as 0.75 of the new capacity.
            if (newCap < 1073741824 && oldCap >= 16) {
                newThr = oldThr << 1;
            } else {
                newThr = 0;
            }
        } else if (oldThr > 0) {
            newCap = oldThr;
            newThr = 0;
        } else {
            newCap = 16;
            newThr = 12;
        }
        if (newThr == 0) {
            float ft = newCap * 0.75f;
            // For 32 slots, ft = 24.0 and the threshold becomes 24; values at or beyond the
            // maximum capacity are capped at Integer.MAX_VALUE.
            newThr = (newCap >= 1073741824 || ft >= 1.07374182E9f) ? Integer.MAX_VALUE : (int) ft;
        }
        this.threshold = newThr;
        Entry[] newTab = new Entry[newCap];
        this.table = newTab;
        if (oldTab != null) {
            for (int j = 0; j < oldCap; j++) {
                Entry e = oldTab[j];
                if (e != null) {
                    // Each old slot is cleared as its bin is moved.
                    oldTab[j] = null;
                    // A bin with a single entry goes straight to its index under the new mask.
                    if (e.next == null) {
                        newTab[e.hash & (newCap - 1)] = e;
                    } else if (e instanceof TreeEntry) {
                        ((TreeEntry) e).split(newTab, j, oldCap);
                    } else {
                        Entry loHead = null;
                        Entry loTail = null;
                        Entry hiHead = null;
                        Entry hiTail = null;
                        Entry next;
                        do {
                            next = e.next;
                            // Because the capacity doubles, each entry either keeps index j or
                            // moves to j + oldCap, depending on the one hash bit the mask newly
                            // includes. With oldCap 16, hash 21 at index 5 has bit 16 set and
                            // moves to 21, while hash 5 stays at 5. Both halves keep their
                            // original relative order.
                            if ((e.hash & oldCap) == 0) {
                                if (loTail == null) {
                                    loHead = e;
                                } else {
                                    loTail.next = e;
                                }
                                loTail = e;
                            } else {
                                if (hiTail == null) {
                                    hiHead = e;
                                } else {
                                    hiTail.next = e;
                                }
                                hiTail = e;
                            }
                            e = next;
                        } while (next != null);
                        if (loTail != null) {
                            loTail.next = null;
                            newTab[j] = loHead;
                        }
                        if (hiTail != null) {
                            hiTail.next = null;
                            newTab[j + oldCap] = hiHead;
                        }
                    }
                }
            }
        }
        return newTab;
    }

    private Entry getNode(int hash, CharSequence key) {
        Entry e;
        String k;
        String k2;
        Entry[] tab = this.table;
        // An absent or empty table means nothing is stored yet.
        Entry e2 = (tab != null && tab.length > 0) ? tab[(tab.length - 1) & hash] : null;
        if (e2 != null) {
            // The hash is compared first as a quick filter; identity and then character equality
            // confirm a match.
            if (e2.hash != hash || ((k = e2.key) != key && !contentEquals(k, key))) {
                if (e2.next != null) {
                    // A tree bin is searched through the tree instead of being walked as a list.
                    if (e2 instanceof TreeEntry) {
                        return ((TreeEntry) e2).getTreeNode(hash, key);
                    }
                    do {
                        Entry next = e2.next;
                        e = next;
                        // Walks the chain until it finds a match or reaches the end, where e is
                        // null and null is returned.
                        if (next == null || (e.hash == hash && ((k2 = e.key) == key || contentEquals(k2, key)))) {
                            break;
                        }
                        e2 = e;
                    } while (e != null);
                    return e;
                }
                return null;
            }
            return e2;
        }
        return null;
    }

    static boolean contentEquals(String k, CharSequence key) {
        // Accepts any CharSequence, so the scratch wrapper can be compared with stored Strings
        // character by character.
        if (k == key) {
            return true;
        }
        int len = k.length();
        if (len != key.length()) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (k.charAt(i) != key.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    // Orders k against key the way String.compareTo does, positive when k is greater. "ab" against
    // "ac" gives 'b' - 'c' = -1, and "ab" against "abc" gives 2 - 3 = -1. This matches the
    // String.compareTo order that treeify and putTreeVal build, which findTreeNode relies on when
    // it descends.
    static int compareChars(String k, CharSequence key) {
        if (key instanceof String) {
            return k.compareTo((String) key);
        }
        int klen = k.length();
        int len = key.length();
        int lim = Math.min(klen, len);
        for (int i = 0; i < lim; i++) {
            char keyChar = key.charAt(i);
            char kChar = k.charAt(i);
            if (keyChar != kChar) {
                return kChar - keyChar;
            }
        }
        return klen - len;
    }

    // Each node sits in a red-black tree through parent, left and right, and also in a doubly
    // linked list through next and prev. The list lets split and untreeify visit every node in
    // order, and moveRootToFront keeps the root in the bin slot.
    static class TreeEntry extends Entry {
        TreeEntry parent;
        TreeEntry left;
        TreeEntry right;
        TreeEntry prev;
        boolean red;

        TreeEntry(int hash, String key, Entry next) {
            super(hash, key, next);
        }

        /**
         * Follows parent links up to the node that has no parent.
         */
        TreeEntry root() {
            TreeEntry r = this;
            while (true) {
                TreeEntry p = r.parent;
                if (p == null) {
                    return r;
                }
                r = p;
            }
        }

        TreeEntry findTreeNode(int h, CharSequence k) {
            TreeEntry ph;
            TreeEntry p = this;
            do {
                TreeEntry pl = p.left;
                TreeEntry pr = p.right;
                int ph2 = p.hash;
                // The tree is ordered by hash first, with smaller hashes to the left.
                if (ph2 > h) {
                    p = pl;
                } else if (ph2 >= h) {
                    String pk = p.key;
                    // When the hashes are equal but the content differs and one child is missing,
                    // only the other side can hold the key; when both children exist, compareChars
                    // picks the side.
                    if (pk != k && !contentEquals(pk, k)) {
                        if (pl == null) {
                            p = pr;
                        } else if (pr != null) {
                            int dir = compareChars(pk, k);
                            if (dir != 0) {
                                p = dir > 0 ? pl : pr;
                            } else {
                                // On a tie, the right subtree is searched recursively first, then
                                // the descent continues to the left.
                                if ((ph = pr.findTreeNode(h, k)) != null) {
                                    return ph;
                                }
                                p = pl;
                            }
                        } else {
                            p = pl;
                        }
                    } else {
                        return p;
                    }
                } else {
                    p = pr;
                }
            } while (p != null);
            return null;
        }

        /**
         * Inserts each node of this list into a new tree in list order, choosing the side by hash
         * and then by String.compareTo and rebalancing after each insert. The finished root is
         * then moved to the front of the bin.
         */
        void treeify(Entry[] tab) {
            TreeEntry root = null;
            TreeEntry p = this;
            while (p != null) {
                TreeEntry next = (TreeEntry) p.next;
                p.right = null;
                p.left = null;
                if (root == null) {
                    p.parent = null;
                    p.red = false;
                    root = p;
                } else {
                    String k = p.key;
                    int h = p.hash;
                    TreeEntry x = root;
                    int dir;
                    TreeEntry xp;
                    do {
                        int ph = x.hash;
                        String pk = x.key;
                        if (ph > h) {
                            dir = -1;
                        } else if (ph < h) {
                            dir = 1;
                        } else {
                            dir = k.compareTo(pk);
                        }
                        xp = x;
                        if (dir <= 0) {
                            x = x.left;
                        } else {
                            x = x.right;
                        }
                    } while (x != null);
                    p.parent = xp;
                    if (dir <= 0) {
                        xp.left = p;
                    } else {
                        xp.right = p;
                    }
                    root = balanceInsertion(root, p);
                }
                p = next;
            }
            moveRootToFront(tab, root);
        }

        /**
         * Colours the new node red and repairs violations on the way up. A red uncle is fixed by
         * recolouring and moving up to the grandparent; a black or absent uncle is fixed with one
         * or two rotations. The root is coloured black before it is returned.
         */
        static TreeEntry balanceInsertion(TreeEntry root, TreeEntry x) {
            x.red = true;
            while (true) {
                TreeEntry xp = x.parent;
                if (xp == null) {
                    x.red = false;
                    return x;
                }
                if (xp.red) {
                    TreeEntry xpp = xp.parent;
                    // A red parent with no grandparent is itself the root, so nothing more needs
                    // fixing.
                    if (xpp == null) {
                        return root;
                    }
                    TreeEntry xpl = xpp.left;
                    if (xp == xpl) {
                        TreeEntry xpr = xpp.right;
                        if (xpr != null && xpr.red) {
                            xpr.red = false;
                            xp.red = false;
                            xpp.red = true;
                            x = xpp;
                        } else {
                            // A node on the inner side is rotated to the outer side first, so the
                            // single rotation at the grandparent below completes the fix.
                            if (x == xp.right) {
                                x = xp;
                                root = rotateLeft(root, x);
                                xp = x.parent;
                                xpp = xp == null ? null : xp.parent;
                            }
                            if (xp != null) {
                                xp.red = false;
                                if (xpp != null) {
                                    xpp.red = true;
                                    root = rotateRight(root, xpp);
                                }
                            }
                        }
                    } else if (xpl != null && xpl.red) {
                        xpl.red = false;
                        xp.red = false;
                        xpp.red = true;
                        x = xpp;
                    } else {
                        if (x == xp.left) {
                            x = xp;
                            root = rotateRight(root, x);
                            xp = x.parent;
                            xpp = xp == null ? null : xp.parent;
                        }
                        if (xp != null) {
                            xp.red = false;
                            if (xpp != null) {
                                xpp.red = true;
                                root = rotateLeft(root, xpp);
                            }
                        }
                    }
                } else {
                    return root;
                }
            }
        }

        /**
         * Moves p's right child into p's place: p becomes that child's left child, and the child's
         * old left subtree becomes p's right. The returned root changes, and is coloured black,
         * only when p was the root.
         */
        static TreeEntry rotateLeft(TreeEntry root, TreeEntry p) {
            TreeEntry r;
            if (p != null && (r = p.right) != null) {
                TreeEntry rl = r.left;
                p.right = rl;
                if (rl != null) {
                    rl.parent = p;
                }
                TreeEntry pp = p.parent;
                r.parent = pp;
                if (pp == null) {
                    root = r;
                    r.red = false;
                } else if (pp.left == p) {
                    pp.left = r;
                } else {
                    pp.right = r;
                }
                r.left = p;
                p.parent = r;
            }
            return root;
        }

        /**
         * Mirror image of rotateLeft, lifting p's left child into p's place.
         */
        static TreeEntry rotateRight(TreeEntry root, TreeEntry p) {
            TreeEntry l;
            if (p != null && (l = p.left) != null) {
                TreeEntry lr = l.right;
                p.left = lr;
                if (lr != null) {
                    lr.parent = p;
                }
                TreeEntry pp = p.parent;
                l.parent = pp;
                if (pp == null) {
                    root = l;
                    l.red = false;
                } else if (pp.right == p) {
                    pp.right = l;
                } else {
                    pp.left = l;
                }
                l.right = p;
                p.parent = l;
            }
            return root;
        }

        /**
         * Puts the tree root in the bin slot and at the head of the next/prev list, unlinking it
         * from its previous position; nothing changes when the root is already first.
         */
        static void moveRootToFront(Entry[] tab, TreeEntry root) {
            int n;
            if (root != null && tab != null && (n = tab.length) > 0) {
                int index = (n - 1) & root.hash;
                TreeEntry first = (TreeEntry) tab[index];
                if (root != first) {
                    tab[index] = root;
                    TreeEntry rp = root.prev;
                    Entry rn = root.next;
                    if (rn != null) {
                        ((TreeEntry) rn).prev = rp;
                    }
                    if (rp != null) {
                        rp.next = rn;
                    }
                    if (first != null) {
                        first.prev = root;
                    }
                    root.next = first;
                    root.prev = null;
                }
            }
        }

        /**
         * resize calls this with bit set to the old capacity. Each node keeps its order and goes
         * to the lo list (same index) or the hi list (index + bit), depending on that hash bit.
         */
        void split(Entry[] tab, int index, int bit) {
            int lc;
            int hc;
            TreeEntry b = this;
            TreeEntry loHead2 = null;
            TreeEntry loTail = null;
            TreeEntry hiHead2 = null;
            TreeEntry hiTail = null;
            int lc2 = 0;
            int hc2 = 0;
            TreeEntry next;
            for (TreeEntry e = b; e != null; e = next) {
                next = (TreeEntry) e.next;
                e.next = null;
                if ((e.hash & bit) == 0) {
                    e.prev = loTail;
                    if (loTail == null) {
                        lc = lc2;
                        loHead2 = e;
                    } else {
                        lc = lc2;
                        loTail.next = e;
                    }
                    lc2 = lc + 1;
                    loTail = e;
                } else {
                    e.prev = hiTail;
                    if (hiTail == null) {
                        hc = hc2;
                        hiHead2 = e;
                    } else {
                        hc = hc2;
                        hiTail.next = e;
                    }
                    hc2 = hc + 1;
                    hiTail = e;
                }
            }
            if (loHead2 != null) {
                // A half of six or fewer nodes (UNTREEIFY_THRESHOLD) becomes a plain chain. A tree
                // of 10 splitting 7/3 keeps a tree at index and a 3-entry chain at index + bit.
                if (lc2 <= 6) {
                    tab[index] = loHead2.untreeify();
                } else {
                    tab[index] = loHead2;
                    // When the other half is empty, every node stayed together, so the existing
                    // tree links are still valid and are not rebuilt.
                    if (hiHead2 != null) {
                        loHead2.treeify(tab);
                    }
                }
            }
            if (hiHead2 != null) {
                if (hc2 <= 6) {
                    tab[index + bit] = hiHead2.untreeify();
                } else {
                    tab[index + bit] = hiHead2;
                    if (loHead2 != null) {
                        hiHead2.treeify(tab);
                    }
                }
            }
        }

        /**
         * Builds new plain Entry copies by following next links and drops all tree links.
         */
        Entry untreeify() {
            Entry p;
            Entry hd = null;
            Entry tl = null;
            for (Entry q = this; q != null; q = q.next) {
                Entry p2 = new Entry(q.hash, q.key, null);
                p = p2;
                if (tl == null) {
                    hd = p2;
                } else {
                    tl.next = p;
                }
                tl = p;
            }
            return hd;
        }

        TreeEntry putTreeVal(Entry[] tab, int h, String k) {
            int dir;
            // Starts from the real root even when it is called on a node lower in the tree.
            TreeEntry root = this.parent != null ? root() : this;
            TreeEntry p = root;
            while (true) {
                int ph = p.hash;
                String pk = p.key;
                if (ph > h) {
                    dir = -1;
                } else if (ph < h) {
                    dir = 1;
                } else if (pk == k || k.equals(pk)) {
                    return p;
                } else {
                    dir = k.compareTo(pk);
                }
                TreeEntry xp = p;
                if (dir <= 0) {
                    p = p.left;
                } else {
                    p = p.right;
                }
                if (p == null) {
                    Entry xpn = xp.next;
                    TreeEntry x = new TreeEntry(h, k, xpn);
                    if (dir <= 0) {
                        xp.left = x;
                    } else {
                        xp.right = x;
                    }
                    // The new node is also linked into the list right after its tree parent, so
                    // the list keeps covering every node for split and untreeify.
                    xp.next = x;
                    x.parent = xp;
                    x.prev = xp;
                    if (xpn != null) {
                        ((TreeEntry) xpn).prev = x;
                    }
                    // Rebalancing may change the root, which is then moved into the bin slot.
                    moveRootToFront(tab, balanceInsertion(root, x));
                    return null;
                }
            }
        }

        TreeEntry getTreeNode(int h, CharSequence k) {
            // getNode calls this on the bin's first entry; the search climbs to the root first in
            // case that entry is not the root.
            return (this.parent != null ? root() : this).findTreeNode(h, k);
        }
    }
}
