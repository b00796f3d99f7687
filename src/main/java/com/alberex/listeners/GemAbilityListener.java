package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.gems.impl.FireGem;
import com.alberex.gems.impl.FluxGem;
import com.alberex.utils.PDCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Handles gem ability interaction with two modes:
 * <p>
 * <b>Legacy Mode:</b> Click-based ability activation.
 * <br>
 * <b>Click Mode:</b> Configurable key bindings for each ability.
 * Players can bind abilities to specific keys like:
 * <ul>
 *   <li>Left Click (ability 1), Right Click (ability 2)</li>
 *   <li>Offhand Right Click (ability 3), Offhand Left Click (ability 4)</li>
 *   <li>Shift+Left Click, Shift+Right Click, etc.</li>
 * </ul>
 * Click Mode allows tools in mainhand without blocking ability triggers and enables offhand-based abilities.
 * </p>
 * <p>
 * Also handles ability toggling via Shift+Drop,
 * disabled world checks, and command-only mode feedback.
 * </p>
 */
public class GemAbilityListener implements Listener {

    private final AlbeRex plugin;

    /**
     * Set only when a legacy right click was handled; rightClickStart records when that hold began
     * and is read nowhere in this class.
     */
    private final Map<UUID, Long> rightClickStart = new HashMap<>();
    /**
     * A true entry marks a legacy right-click hold in progress; the per-tick release check flips
     * it to false once the gem stops charging.
     */
    private final Map<UUID, Boolean> wasRightClicking = new HashMap<>();

    // Click cooldown to prevent rapid-click spam
    private final Map<UUID, Long> lastClickTime = new HashMap<>();
    /**
     * A second click from the same player within 150 ms of the last handled click is ignored, so a
     * 100 ms gap is dropped and a 200 ms gap passes.
     */
    private static final long CLICK_COOLDOWN = 150L; // ms

    // Ability toggle cooldown to prevent rapid toggle spam
    private final Map<UUID, Long> lastToggleTime = new HashMap<>();
    /**
     * Shift+Drop toggles closer than 500 ms apart are ignored, so a held drop key cannot flip
     * abilities on and off repeatedly.
     */
    private static final long TOGGLE_COOLDOWN = 500L; // ms

    // CLICK MODE: Track which button activated charging for each player (for toggle-off detection)
    private final Map<UUID, String> activeChargeButton = new HashMap<>();

    /**
     * Registering here starts a repeating task, so constructing a second instance would run a
     * second release check every tick.
     */
    public GemAbilityListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        // Delay 1 and period 1 run the release check on every server tick from the next tick
        // onward.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::checkRightClickRelease, 1L, 1L);
    }

    /**
     * Listens with ignoreCancelled false because right clicks on air reach listeners already
     * cancelled, and those must still trigger abilities.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Check if world is disabled
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            // Returns without cancelling, so items behave normally in disabled worlds.
            return;
        }

        Gem gem = plugin.getActiveGem(player);
        if (gem == null || !gem.isInitialized()) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // Check global command-only mode
        if (plugin.getConfigManager().isCommandOnlyAbilities()) {
            // In command-only mode, show hint to use /bliss use
            UUID uuid = player.getUniqueId();
            // In command-only mode lastClickTime doubles as a hint throttle, so the hint is sent
            // at most once per 5000 ms per player.
            long now = System.currentTimeMillis();
            Long lastClick = lastClickTime.get(uuid);
            if (lastClick == null || (now - lastClick) > 5000) {
                if (plugin.getConfigManager().shouldSendFeedback("misc.command_only_hint")) {
                    player.sendMessage(Component.text("Use /bliss use <ability> to activate abilities")
                            .color(NamedTextColor.YELLOW));
                }
                lastClickTime.put(uuid, now);
            }
            return;
        }

        // Click mode takes over before the mainhand-only filter below, because it must also see
        // offhand interactions.
        if (data.isClickMode()) {
            handleClickModeInteract(event, player, gem, data);
            return;
        }

        Action action = event.getAction();
        EquipmentSlot hand = event.getHand();

        if (action == Action.PHYSICAL) return;
        // The interact event fires once per hand; legacy mode keeps only the mainhand copy so one
        // click cannot trigger two abilities.
        if (hand != EquipmentSlot.HAND) return;

        boolean isLeftClick = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean isRightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if (!isLeftClick && !isRightClick) return;
        // A right click with a custom item uses that item (CustomItemListener), not an ability. A last
        // item used up has left the hand, but using it denied the item in hand.
        if (isRightClick && (event.useItemInHand() == Event.Result.DENY
                || plugin.getItemManager().getItemFromStack(player.getInventory().getItemInMainHand()) != null)) return;

        // --- Click cooldown: prevent rapid-click spam ---
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastClick = lastClickTime.get(uuid);
        // Checked after the action filters so physical and offhand events never consume or inspect
        // the cooldown.
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN) return;

        boolean sneaking = player.isSneaking();

        // Broken gem - abilities cannot be used
        if (data.isGemBroken()) {
            if (plugin.getConfigManager().shouldSendFeedback("gem.broken")) {
                player.sendMessage(Component.text("\u2716 Your gem is BROKEN!")
                        .color(NamedTextColor.DARK_RED));
            }
            return;
        }

        // Are abilities toggled on?
        if (!data.areAbilitiesToggledOn()) {
            // Abilities are off - don't do anything
            return;
        }

        // Route click to the appropriate ability
        boolean handled = false;

        // Sneak combinations are tested first; otherwise a shift-click would fall through to the
        // plain click handlers.
        if (isRightClick && sneaking) {
            handled = gem.onShiftRightClickPublic();
        } else if (isLeftClick && sneaking) {
            handled = gem.onShiftLeftClickPublic();
        } else if (isRightClick) {
            handled = gem.onRightClickPublic();
            // Only a handled right click starts hold tracking, so unhandled clicks leave no state
            // for the tick task to scan.
            if (handled) {
                wasRightClicking.put(uuid, true);
                rightClickStart.put(uuid, now);
            }
        } else if (isLeftClick) {
            handled = gem.onLeftClickPublic();
        }

        // The cooldown stamp and the cancel apply only when the gem consumed the click; unhandled
        // clicks keep vanilla behaviour and do not restart the cooldown.
        if (handled) {
            lastClickTime.put(uuid, now);
            event.setCancelled(true);
        }
    }

    // ==================== CLICK MODE HANDLING ====================

    /**
     * CLICK MODE handler using EquipmentSlot.
     * <p>
     * Properly distinguishes mainhand vs offhand via event.getHand().
     * Checks PDC on the correct slot to verify which gem is being used.
     * </p>
     *
     * @param event the interaction event
     * @param player the player
     * @param gem the active gem
     * @param data player data
     */
    private void handleClickModeInteract(@NotNull PlayerInteractEvent event, @NotNull Player player,
                                        @NotNull Gem gem, @NotNull PlayerData data) {
        // Click mode processes both hands, so a single physical click may arrive here once for
        // HAND and once for OFF_HAND.
        Action action = event.getAction();
        EquipmentSlot hand = event.getHand();

        if (action == Action.PHYSICAL) return;

        // --- DETERMINE CLICK TYPE ---
        boolean isLeftClick = (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK);
        boolean isRightClick = (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK);

        if (!isLeftClick && !isRightClick) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // --- DETECT WHICH HAND THE GEM IS IN ---
        GemType gemType = gem.getGemType();
        boolean inMain = isHoldingGemInSlot(player, gemType, EquipmentSlot.HAND);
        boolean inOff = isHoldingGemInSlot(player, gemType, EquipmentSlot.OFF_HAND);
        // An offhand event without the gem in the offhand is the copy of a mainhand right click,
        // not a button of its own, so it neither releases a charge nor casts.
        if (hand == EquipmentSlot.OFF_HAND && !inOff) return;

        // --- DETERMINE WHICH BUTTON WAS CLICKED (for toggle-off detection) ---
        String currentClick;
        // Every offhand event is labelled OFFHAND_RIGHT_CLICK, whatever its action, and a mainhand
        // left click counts as OFFHAND_LEFT_CLICK only while the gem sits in the offhand alone.
        if (hand == EquipmentSlot.OFF_HAND) {
            currentClick = "OFFHAND_RIGHT_CLICK";
        } else if (isLeftClick && inOff && !inMain) {
            currentClick = "OFFHAND_LEFT_CLICK";
        } else if (isLeftClick) {
            currentClick = "LEFT_CLICK";
        } else {
            currentClick = "RIGHT_CLICK";
        }

        // --- TOGGLE-OFF ON ACTIVE CHARGE ---
        // If currently charging, only a different button releases the charge
        if (isGemCharging(gem)) {
            String chargeButton = activeChargeButton.get(uuid);
            // With no recorded button, such as a charge begun outside click mode, any click
            // releases the charge.
            if (chargeButton != null && chargeButton.equals(currentClick)) {
                // Same button pressed - keep charging
                event.setCancelled(true);
                return;
            }
            // Different button - release current charge
            plugin.debug(player.getName() + " [CLICK] Releasing charge via " + currentClick);
            event.setCancelled(true);
            releaseGemCharge(gem);
            activeChargeButton.remove(uuid);
            // Stamping the time after a release keeps the same click burst from immediately
            // starting a new ability.
            lastClickTime.put(uuid, now);
            return;
        }

        // --- CLICK COOLDOWN ---
        Long lastClick = lastClickTime.get(uuid);
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN) return;

        boolean sneaking = player.isSneaking();

        // --- GET ALL ABILITY BINDINGS ---
        String ab1Button = plugin.getConfigManager().getClickModeAbility1Button();
        boolean ab1Shift = plugin.getConfigManager().isClickModeAbility1RequiresShift();
        String ab2Button = plugin.getConfigManager().getClickModeAbility2Button();
        boolean ab2Shift = plugin.getConfigManager().isClickModeAbility2RequiresShift();
        String ab3Button = plugin.getConfigManager().getClickModeAbility3Button();
        boolean ab3Shift = plugin.getConfigManager().isClickModeAbility3RequiresShift();
        String ab4Button = plugin.getConfigManager().getClickModeAbility4Button();
        boolean ab4Shift = plugin.getConfigManager().isClickModeAbility4RequiresShift();

        // --- OFFHAND PATH ---
        if (hand == EquipmentSlot.OFF_HAND) {
            // Offhand interactions only fire abilities 3 and 4 when the gem is in the offhand; the
            // ability 3 binding is tried before ability 4.
            if (!inOff) return;

            if (ab3Button.equals("OFFHAND_RIGHT_CLICK") && (!ab3Shift || sneaking)) {
                lastClickTime.put(uuid, now);
                event.setCancelled(true);
                // Indices are zero-based, so ability 3 is index 2 and ability 4 is index 3.
                boolean activated = activateAbilityClickMode(player, gem, data, 2);
                if (activated && isGemCharging(gem)) {
                    activeChargeButton.put(uuid, "OFFHAND_RIGHT_CLICK");
                }
                return;
            }

            if (ab4Button.equals("OFFHAND_RIGHT_CLICK") && (!ab4Shift || sneaking)) {
                lastClickTime.put(uuid, now);
                event.setCancelled(true);
                boolean activated = activateAbilityClickMode(player, gem, data, 3);
                if (activated && isGemCharging(gem)) {
                    activeChargeButton.put(uuid, "OFFHAND_RIGHT_CLICK");
                }
                return;
            }
            return;
        }

        // --- MAINHAND PATH ---
        if (hand != EquipmentSlot.HAND) return;

        // 1. Check Offhand Left Click (works if GEM IS IN OFFHAND)
        if (isLeftClick && inOff && !inMain) {
            if (ab4Button.equals("OFFHAND_LEFT_CLICK") && (!ab4Shift || sneaking)) {
                lastClickTime.put(uuid, now);
                event.setCancelled(true);
                boolean activated = activateAbilityClickMode(player, gem, data, 3);
                if (activated && isGemCharging(gem)) {
                    activeChargeButton.put(uuid, "OFFHAND_LEFT_CLICK");
                }
                return;
            }
            if (ab3Button.equals("OFFHAND_LEFT_CLICK") && (!ab3Shift || sneaking)) {
                lastClickTime.put(uuid, now);
                event.setCancelled(true);
                boolean activated = activateAbilityClickMode(player, gem, data, 2);
                if (activated && isGemCharging(gem)) {
                    activeChargeButton.put(uuid, "OFFHAND_LEFT_CLICK");
                }
                return;
            }
            // A left click with the gem in the offhand alone never falls through to the mainhand
            // bindings.
            return;
        }

        // 2. Regular Mainhand Clicks (require GEM TO BE IN MAINHAND)
        if (!inMain) return;

        // --- ABILITY 1 ---
        if (isMainhandButton(ab1Button, isLeftClick, isRightClick) && (!ab1Shift || sneaking)) {
            lastClickTime.put(uuid, now);
            event.setCancelled(true);
            boolean activated = activateAbilityClickMode(player, gem, data, 0);
            if (activated && isGemCharging(gem)) {
                activeChargeButton.put(uuid, ab1Button);
            }
            return;
        }

        // --- ABILITY 2 ---
        if (isMainhandButton(ab2Button, isLeftClick, isRightClick) && (!ab2Shift || sneaking)) {
            lastClickTime.put(uuid, now);
            event.setCancelled(true);
            boolean activated = activateAbilityClickMode(player, gem, data, 1);
            if (activated && isGemCharging(gem)) {
                activeChargeButton.put(uuid, ab2Button);
            }
            return;
        }
    }

    /**
     * Activate an ability in CLICK mode.
     * <p>
     * Special handling for FireGem/FluxGem charging abilities.
     * Others use standard tryActivate().
     * </p>
     *
     * @param player the player
     * @param gem the gem
     * @param data player data
     * @param abilityIndex which ability to activate
     * @return true if activated/charging started
     */
    private boolean activateAbilityClickMode(@NotNull Player player, @NotNull Gem gem,
                                            @NotNull PlayerData data, int abilityIndex) {
        // Broken gem - cannot use abilities
        if (data.isGemBroken()) {
            // Unlike legacy mode, click mode reports a toggled-off state to the player instead of
            // ignoring the click.
            if (plugin.getConfigManager().shouldSendFeedback("gem.broken")) {
                player.sendMessage(Component.text("\u2716 Your gem is BROKEN!")
                        .color(NamedTextColor.DARK_RED));
            }
            return false;
        }

        // Check if abilities are toggled on
        if (!data.areAbilitiesToggledOn()) {
            if (plugin.getConfigManager().shouldSendFeedback("ability.toggle_off")) {
                player.sendMessage(Component.text("Abilities are toggled OFF! Use Shift+Q to enable.").color(NamedTextColor.RED));
            }
            return false;
        }

        // Check disabled world
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            if (plugin.getConfigManager().shouldSendFeedback("general.disabled_world")) {
                player.sendMessage(plugin.getConfigManager().getMessage("general.disabled_world"));
            }
            return false;
        }

        if (!data.isAbilityUnlocked(abilityIndex)) {
            if (plugin.getConfigManager().shouldSendFeedback("ability.tier_required")) {
                player.sendMessage(Component.text("This ability is locked! Upgrade your gem tier.").color(NamedTextColor.RED));
            }
            return false;
        }

        List<Ability> abilityList = gem.getAbilities();
        // Guards against a gem with fewer than four abilities; for example index 3 on a gem with 3
        // abilities fails here rather than throwing.
        if (abilityIndex >= abilityList.size()) {
            plugin.debug("Ability index " + abilityIndex + " out of bounds for " + gem.getGemType() + " (size: " + abilityList.size() + ")");
            return false;
        }

        // SPECIAL: Fire gem ability 0 uses charge system
        if (gem instanceof FireGem fireGem && abilityIndex == 0) {
            boolean started = fireGem.startFireballChargeClickMode();
            plugin.debug(player.getName() + " [CLICK] Fireball charge → " + started);
            return started;
        }

        // SPECIAL: Flux gem abilities use charge system
        if (gem instanceof FluxGem fluxGem) {
            // Every flux ability index is handed to the flux charge path, none reaching
            // tryActivate.
            boolean started = fluxGem.startFluxChargeClickMode(abilityIndex);
            plugin.debug(player.getName() + " [CLICK] Flux charge[" + abilityIndex + "] → " + started);
            return started;
        }

        // STANDARD: All other abilities use tryActivate()
        Ability ability = abilityList.get(abilityIndex);
        boolean result = ability.tryActivate();
        plugin.debug(player.getName() + " [CLICK] ability[" + abilityIndex + "] = " + ability.getName() + " → " + (result ? "OK" : "FAILED/COOLDOWN"));
        return result;
    }

    /**
     * Check if a gem is currently charging (Fire or Flux).
     *
     * @param gem the gem to check
     * @return true if any ability is charging
     */
    private boolean isGemCharging(@NotNull Gem gem) {
        // Only fire and flux gems have a charge state; every other gem reports false, so charge
        // release and interruption never affect them.
        if (gem instanceof FluxGem fluxGem) {
            return fluxGem.isCharging();
        }
        if (gem instanceof FireGem fireGem) {
            return fireGem.isCharging();
        }
        return false;
    }

    private void releaseGemCharge(@NotNull Gem gem) {
        // Flux is checked first; each branch releases only when that gem is really charging, so a
        // call on an idle gem does nothing.
        if (gem instanceof FluxGem fluxGem && fluxGem.isCharging()) {
            fluxGem.onRightClickRelease();
        } else if (gem instanceof FireGem fireGem && fireGem.isCharging()) {
            fireGem.onRightClickRelease();
        }
    }

    /**
     * Check if a string button name represents a click that happened on the MAINHAND.
     * <p>
     * NOTE: Hand swap is NOT detected here - that must be handled via
     * PlayerSwapHandItemsEvent.
     * </p>
     *
     * @param button the configured button name
     * @param isLeft whether this is a left click
     * @param isRight whether this is a right click
     * @return true if this button matches and was clicked
     */
    private boolean isMainhandButton(@NotNull String button, boolean isLeft, boolean isRight) {
        // Offhand button names never match here, so ability 1 or 2 bound to an offhand button can
        // never fire.
        return switch (button) {
            case "LEFT_CLICK" -> isLeft;
            case "RIGHT_CLICK" -> isRight;
            default -> false;
        };
    }

    /**
     * Check if the player is holding the gem in a specific slot.
     * <p>
     * Verifies via PDC metadata on the ItemStack first, then falls back to
     * material type.
     * </p>
     *
     * @param player the player
     * @param expectedType the GemType to look for
     * @param slot the EquipmentSlot to check (any slot other than HAND means the offhand)
     * @return true if the gem is in this slot
     */
    private boolean isHoldingGemInSlot(@NotNull Player player, @NotNull GemType expectedType,
                                       @NotNull EquipmentSlot slot) {
        ItemStack item = slot == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();

        // An empty slot returns AIR, so this rejects empty hands before reading item data.
        if (item.getType() == Material.AIR) return false;

        // Verify via PDC first
        String pdc = PDCUtils.getString(item, "physical_gem");
        // The match ignores case, so a stored tag in any case matches the enum name.
        if (pdc != null && pdc.equalsIgnoreCase(expectedType.name())) {
            return true;
        }

        // Fallback: check material type
        return item.getType() == expectedType.getIconMaterial();
    }

    // ==================== ABILITY TOGGLE (SHIFT+DROP) ====================
    // CLICK MODE: If keybinding is set to SHIFT_DROP, S+Q toggles abilities
    // LEGACY MODE: S+Q toggles abilities if the toggle keybind is enabled in config

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // Plain drops are never touched; only sneaking drops can toggle.
        if (!player.isSneaking()) return; // Only handle Shift+Drop

        // Check if world is disabled
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }

        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) return;

        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Check if this drop should toggle abilities
        // In CLICK mode: only if keybinding is SHIFT_DROP
        // In LEGACY mode: only if the toggle keybind is enabled
        boolean shouldToggleAbilities = false;

        if (data.isClickMode()) {
            // CLICK MODE: Check if toggle key is set to SHIFT_DROP
            String toggleKey = plugin.getConfigManager().getClickModeToggleKey();
            if (toggleKey.equals("SHIFT_DROP")) {
                shouldToggleAbilities = true;
            }
        } else {
            // LEGACY MODE: Toggle on S+Q if enabled in config
            shouldToggleAbilities = plugin.getConfigManager().isAbilityToggleKeybindEnabled();
        }

        if (!shouldToggleAbilities) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Toggle cooldown - prevent rapid spam
        Long lastToggle = lastToggleTime.get(uuid);
        // Within the toggle cooldown the drop is not cancelled, so the item really drops.
        if (lastToggle != null && (now - lastToggle) < TOGGLE_COOLDOWN) return;

        // Cancel the drop
        event.setCancelled(true);

        // Toggle abilities on/off
        data.toggleAbilities();
        // Saved right after the flip so the new toggle state persists even if the player
        // disconnects.
        data.save(player);

        lastToggleTime.put(uuid, now);

        if (data.areAbilitiesToggledOn()) {
            // Abilities now ON
            if (plugin.getConfigManager().shouldSendFeedback("ability.toggle_on")) {
                player.sendMessage(Component.text("\u2714 Abilities ENABLED")
                        .color(NamedTextColor.GREEN));
            }
            if (plugin.getConfigManager().areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
            }
        } else {
            // Abilities now OFF
            if (plugin.getConfigManager().shouldSendFeedback("ability.toggle_off")) {
                player.sendMessage(Component.text("\u2716 Abilities DISABLED")
                        .color(NamedTextColor.RED));
            }
            if (plugin.getConfigManager().areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            }
        }
    }

    /**
     * Check if any gem being right-clicked has been released.
     * Runs every tick to verify click-and-hold gems are still active.
     */
    private void checkRightClickRelease() {
        // Skip if command-only mode is enabled
        if (plugin.getConfigManager().isCommandOnlyAbilities()) {
            return;
        }

        // Iterates a copy because entries are removed from the live map inside the loop.
        for (Map.Entry<UUID, Boolean> entry : new HashMap<>(wasRightClicking).entrySet()) {
            // Entries are set to false rather than removed, so they stay in the map until the
            // player goes offline or cleanup runs.
            if (!entry.getValue()) continue;

            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                // Clean up offline players
                wasRightClicking.remove(entry.getKey());
                rightClickStart.remove(entry.getKey());
                continue;
            }

            Gem gem = plugin.getActiveGem(player);
            // Only clears the hold flag; the charge itself is never released or interrupted from
            // here.
            if (gem == null || !isGemCharging(gem)) {
                // Gem not charging anymore - clean up state
                wasRightClicking.put(entry.getKey(), false);
            }
        }
    }

    /**
     * Releases an active charge when the player stops sneaking.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();

        // Skip if command-only mode is enabled
        if (plugin.getConfigManager().isCommandOnlyAbilities()) {
            return;
        }

        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Release Fire/Flux gem charge
        if (!event.isSneaking() && isGemCharging(gem)) {
            releaseGemCharge(gem);
            activeChargeButton.remove(player.getUniqueId());
        }
    }

    /**
     * Interrupts an active charge when the held item is changed.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        // Unlike the other charge handlers this runs even in command-only mode, and it interrupts
        // the charge rather than releasing it.
        Player player = event.getPlayer();

        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Interrupt Fire/Flux gem charging
        if (isGemCharging(gem)) {
            plugin.getAbilityManager().interruptCharging(player);
            activeChargeButton.remove(player.getUniqueId());
        }
    }

    /**
     * Releases an active charge when hands are swapped.
     * Release charge instead of just interrupting.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();

        // Skip if command-only mode is enabled
        if (plugin.getConfigManager().isCommandOnlyAbilities()) {
            return;
        }

        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Handle Fire/Flux gem charge on hand swap
        if (isGemCharging(gem)) {
            // The swap is cancelled so items stay in place while the charge is cast.
            event.setCancelled(true);
            // Release charge to cast spell instead of interrupting
            releaseGemCharge(gem);
            activeChargeButton.remove(player.getUniqueId());
        }
    }

    /**
     * Clean up tracking state for a player.
     *
     * @param player the player to clean up
     */
    public void cleanup(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        rightClickStart.remove(uuid);
        wasRightClicking.remove(uuid);
        lastClickTime.remove(uuid);
        lastToggleTime.remove(uuid);
        activeChargeButton.remove(uuid);
    }
}
