// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

// Holds the very ItemStack objects it is given; a stack of AIR or with amount <= 0 counts as an empty slot.
public class SimpleInventory implements Inventory {
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;
    private final InventoryType type;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public SimpleInventory(InventoryHolder holder, int size, Component title, InventoryType type) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    // Slots that addItem, removeItem and containsAtLeast work on.
    protected int storageSize() {
        return slots.length;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.isEmpty();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public ItemStack getItem(int index) {
        return empty(slots[index]) ? null : slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // The library copies the stack into the slot, so the caller's object stays apart from the
        // inventory; here it does not.
        slots[index] = empty(item) ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int max = Math.min(MAX_STACK, item.getMaxStackSize());
            while (item.getAmount() > 0) {
                int partial = firstPartial(item, max);
                if (partial >= 0) {
                    ItemStack stack = slots[partial];
                    int moved = Math.min(max - stack.getAmount(), item.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    if (moved == item.getAmount()) {
                        break;
                    }
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(i, item);
                    break;
                }
                if (item.getAmount() <= max) {
                    // The caller's own stack object is put into the empty slot, so later changes
                    // to it change this inventory. The library's addItem stores a copy instead.
                    slots[free] = item;
                    break;
                }
                ItemStack part = item.clone();
                part.setAmount(max);
                slots[free] = part;
                item.setAmount(item.getAmount() - max);
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int i = 0; i < storageSize(); i++) {
            if (!empty(slots[i]) && slots[i].getAmount() < max && slots[i].isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toDelete = item.getAmount();
            for (int s = 0; s < storageSize() && toDelete > 0; s++) {
                ItemStack stack = slots[s];
                if (empty(stack) || !stack.isSimilar(item)) {
                    continue;
                }
                int taken = Math.min(stack.getAmount(), toDelete);
                stack.setAmount(stack.getAmount() - taken);
                if (stack.getAmount() <= 0) {
                    slots[s] = null;
                }
                toDelete -= taken;
            }
            if (toDelete > 0) {
                item.setAmount(toDelete);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        int found = 0;
        for (int i = 0; i < storageSize(); i++) {
            if (!empty(slots[i]) && slots[i].isSimilar(item)) {
                found += slots[i].getAmount();
            }
        }
        return found >= amount;
    }

    private int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (empty(slots[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(SimpleInventory::empty);
    }
}
