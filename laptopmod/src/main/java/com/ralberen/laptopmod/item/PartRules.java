package com.ralberen.laptopmod.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Pure, NBT-free side of the part catalogue: where each installable slot sits in the shared chassis container layout,
 * the board→part tier window, and the per-slot reason a part can't go in.
 *
 * <p>The gating system, in order:
 * <ol>
 *   <li><b>Board</b> — the motherboard in slot 0 must fit the chassis tier and decides every other slot: the
 *       CPU/RAM/GPU/storage/cooler/PSU slot counts and the tier window. No board → all other slots locked.
 *   <li><b>Type</b> — each slot takes one part type (a monitor also fits the screen slot).
 *   <li><b>Tier window</b> — installed parts must sit at or below the board's tier and no more than one tier below
 *       it. Storage and monitors are the exception: any tier up to the board's fits.
 *   <li><b>Socket</b> — a CPU must fall inside the board's generation range.
 * </ol>
 */
public final class PartRules {
    /** How many tiers below the board a part may sit. */
    public static final int TIER_WINDOW = 1;

    private PartRules() {}

    /**
     * A part fits when its tier equals the board's or is at most TIER_WINDOW below it. Both bounds
     * are inclusive: with a board at tier 3, tiers 2 and 3 fit, while tiers 1 and 4 don't.
     */
    public static boolean inWindow(int boardTier, int partTier) {
        return partTier <= boardTier && partTier >= boardTier - TIER_WINDOW;
    }

    /** Storage and monitors take any tier up to the board's; other parts must sit in the tier window. */
    public static boolean tierFits(PartType type, int boardTier, int partTier) {
        // With a board at tier 4, a tier-1 drive fits but a tier-1 CPU does not.
        return type == PartType.STORAGE || type == PartType.MONITOR ? partTier <= boardTier : inWindow(boardTier, partTier);
    }

    /** A board requires a chassis in its own tier or the immediately next tier; outside this range it cannot fit. */
    public static boolean boardFitsChassis(int chassisTier, int boardTier) {
        return inWindow(chassisTier, boardTier);
    }

    /** Whether the CPU fits the board's generation range; always true when either spec is unknown. */
    public static boolean cpuFits(@Nullable PartItem board, PartItem cpu) {
        // A null board passes, so the four-argument boardAccepts overload never fails on sockets.
        return board == null || board.partSpec == null || cpu.partSpec == null || board.partSpec.takesCpu(cpu.partSpec);
    }

    /** {@code 2-4}, or plain {@code 3} once the range has clamped to one tier. */
    public static String tierRange(int lo, int hi) {
        // Both ends are clamped to 1–5 before formatting. (0, 7) gives "1-5" and (4, 4) gives "4".
        // A range still inverted after clamping, such as (6, 9), gives only the clamped upper end
        // "5".
        lo = Math.max(1, lo);
        hi = Math.min(5, hi);
        return lo >= hi ? String.valueOf(hi) : lo + "-" + hi;
    }

    /** The motherboard in slot 0, or {@code null} if none is installed. */
    @Nullable
    public static PartItem board(List<ItemStack> parts) {
        // Only slot 0 is read, so parts must hold at least one entry. Any item there other than a
        // motherboard counts as no board.
        return parts.get(LaptopStorage.MOTHERBOARD).getItem() instanceof PartItem p
                && p.type == PartType.MOTHERBOARD ? p : null;
    }

    // ---- slot map ------------------------------------------------------------------------------------------------------
    /** The part type a slot takes, or {@code null} for the power saver slot, which never takes a part. */
    @Nullable
    public static PartType slotType(ComputerKind kind, int i) {
        // The order matters. Slots 21 and 20 are decided first. Then any slot that LaptopStorage
        // gives a storage ordinal becomes storage before the fixed ranges are tried, so the 9–10
        // and 14–15 branches only apply to slots it doesn't map.
        if (i == 21) {
            return null;
        } else if (i == 20) {
            return kind.powerType();
        } else if (LaptopStorage.storageOrdinal(i) >= 0) {
            return PartType.STORAGE;
        } else if (i == 0) {
            return PartType.MOTHERBOARD;
        } else if (i >= 1 && i < 3) {
            return PartType.CPU;
        } else if (i == 3) {
            return PartType.SCREEN;
        } else if (i == 4) {
            return kind.powerType();
        } else if (i >= 5 && i < 9) {
            return PartType.RAM;
        } else if (i >= 9 && i < 11) {
            return PartType.STORAGE;
        } else if (i >= 11 && i < 14) {
            return PartType.GPU;
        } else if (i >= 14 && i < 16) {
            return PartType.STORAGE;
        } else {
            // Everything left over is a cooler slot, which covers 16 to 19 and also any index
            // outside 0–21.
            return PartType.COOLER;
        }
    }

    /** Whether the slot physically exists in this chassis kind. */
    public static boolean slotExists(ComputerKind kind, int idx) {
        // Slots 20 and 21 are tested before the ranges below because the idx >= 16 cooler test
        // would otherwise claim them.
        if (idx == 3) {
            return kind == ComputerKind.LAPTOP;
        } else if (idx == 21) {
            return PowerSaverItem.fits(kind);
        } else if (idx == 20) {
            return kind != ComputerKind.LAPTOP && PartSpecs.maxPsuSlots(kind) > 1;
        } else if (LaptopStorage.storageOrdinal(idx) >= 0) {
            return LaptopStorage.storageOrdinal(idx) < PartSpecs.maxStorageSlots(kind);
        } else if (idx >= 1 && idx < 3) {
            return idx - 1 < PartSpecs.maxCpuSlots(kind);
        } else if (idx >= 16) {
            // This covers coolers 16 to 19, which laptops never expose whatever maxCoolerSlots
            // returns.
            return kind != ComputerKind.LAPTOP && idx - 16 < PartSpecs.maxCoolerSlots(kind);
        } else if (idx >= 14 && idx < 16) {
            return kind == ComputerKind.DESKTOP;
        } else if (idx >= 5 && idx < 9) {
            return idx - 5 < PartSpecs.maxRamSlots(kind);
        } else if (idx >= 11 && idx < 14) {
            return idx - 11 < PartSpecs.maxGpuSlots(kind);
        } else {
            // Slot 0, slot 4, and any of 9–10 that the storage ordinal doesn't claim exist in
            // every kind.
            return true;
        }
    }

    // ---- board → everything else ---------------------------------------------------------------------------------------

    public static int boardTier(List<ItemStack> parts) {
        // reject treats a result of 0 or below as no board installed.
        return ComputerStatus.tierOf(parts, LaptopStorage.MOTHERBOARD, PartType.MOTHERBOARD);
    }

    /**
     * Whether installing a board of {@code newTier} is safe in the current layout: every already-installed part must
     * still fit its slot set for the new tier.
     */
    public static boolean boardAccepts(ComputerKind kind, int chassisTier, List<ItemStack> parts, int newTier) {
        return boardAccepts(kind, chassisTier, parts, newTier, null);
    }

    /**
     * Socket-aware board check: besides the slot windows, every installed CPU must still fit {@code board} when one is
     * given.
     */
    public static boolean boardAccepts(ComputerKind kind, int chassisTier, List<ItemStack> parts, int newTier,
                                       @Nullable PartItem board) {
        if (!boardFitsChassis(chassisTier, newTier)) {
            return false;
        }
        // The loop starts at 1 because slot 0 holds the board being replaced and is never checked
        // against itself.
        for (int i = 1; i < 22; i++) {
            // The saver is not a PartItem, so it is checked here before the filter below skips it.
            // It gets the plain tier window.
            if (parts.get(i).getItem() instanceof PowerSaverItem saver && !inWindow(newTier, saver.tier)) {
                return false;
            }
            if (!(parts.get(i).getItem() instanceof PartItem p)) {
                continue;
            }
            if (!tierFits(p.type, newTier, p.tier)) {
                return false;
            }
            if (p.type == PartType.CPU && !cpuFits(board, p)) {
                return false;
            }
            // A part in the second PSU bay needs a board with two PSU slots.
            if (i == 20 && PartSpecs.boardPsuSlots(kind, newTier) < 2) {
                return false;
            }
            if (i >= 1 && i < 3
                && (i - 1) >= PartSpecs.boardCpuSlots(kind, newTier)) {
                return false;
            }
            if (i >= 5 && i < 9
                && (i - 5) >= PartSpecs.boardRamSlots(kind, newTier)) {
                return false;
            }
            // Non-storage slots have a negative ordinal, so this only trips for storage bays
            // beyond the new board's count, as long as that count is not negative.
            if (LaptopStorage.storageOrdinal(i) >= PartSpecs.boardStorageSlots(kind, newTier)) {
                return false;
            }
            if (i >= 11 && i < 14
                && (i - 11) >= PartSpecs.boardGpuSlots(kind, newTier)) {
                return false;
            }
            if (i >= 14 && i < 16
                && (i - 14) >= PartSpecs.boardM2Slots(kind, newTier)) {
                return false;
            }
            if (i >= 16 && i < 18
                && (i - 16) >= PartSpecs.boardCoolerSlots(kind, newTier)) {
                return false;
            }
        }
        return true;
    }

    // ---- the full rule-set, as a reason (null == acceptable) -------------------------------------------------------------

    /** A part fits a slot of its own type; a monitor also fits the screen slot. */
    private static boolean typeFits(PartItem p, PartType slotType) {
        return p.type == slotType || (slotType == PartType.SCREEN && p.type == PartType.MONITOR);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.laptopmod.reject." + key, args);
    }

    private static Component noun(PartType type) {
        return Component.translatable("gui.laptopmod.part." + type.id);
    }

    private static Component kindName(ComputerKind k) {
        return Component.translatable("gui.laptopmod.reject.kind." + k.id);
    }

    /** Why {@code stack} can't go into {@code idx} of this chassis, or {@code null} if it can. */
    @Nullable
    public static Component reject(ComputerKind kind, int chassisTier, List<ItemStack> parts, int idx, ItemStack stack) {
        // Slot existence is checked first, so a slot the chassis lacks reports that rather than a
        // type or tier mismatch.
        if (!slotExists(kind, idx)) {
            return t("no_slot", kindName(kind));
        }
        int mb = boardTier(parts);
        // The saver slot has no part type and runs its own chain of checks. Any other item offered
        // there is refused.
        if (idx == 21) {
            if (stack.getItem() instanceof PowerSaverItem saver) {
                if (!PowerSaverItem.fits(kind)) {
                    return t("saver_kind");
                }
                if (mb <= 0) {
                    return Component.translatable("gui.laptopmod.locked.no_board");
                }
                // The saver must sit in the board's tier window, like any other fitted part.
                if (saver.tier > mb) {
                    return t("tier", saver.tier, Component.translatable("gui.laptopmod.part.saver"), saver.tier);
                }
                return inWindow(mb, saver.tier) ? null
                    : t("tier_low", saver.tier, Component.translatable("gui.laptopmod.part.saver"), mb);
            }
            return t("saver_only");
        }
        // type is non-null here: only slot 21 maps to null, and it has already returned.
        PartType type = slotType(kind, idx);
        if (!(stack.getItem() instanceof PartItem p)) {
            return t("not_part");
        } else if (!typeFits(p, type)) {
            return t("wrong_type", noun(type), noun(p.type));
        } else if (!p.fits(kind)) {
            // A part with no kind of its own reports the chassis kind as its kind.
            return t("wrong_kind", p.kind == null ? kindName(kind) : kindName(p.kind), kindName(kind));
        } else if (type == PartType.MOTHERBOARD) {
            // The one chassis-gated part: it must sit in the chassis's tier window.
            if (p.tier > chassisTier) {
                // This branch runs before the no-board lock below, so a board can always be
                // offered to an empty chassis. A tier too high and a tier too low get separate
                // reasons.
                return t("board_chassis", p.tier, chassisTier);
            } else if (!boardFitsChassis(chassisTier, p.tier)) {
                return t("board_chassis_low", p.tier, chassisTier);
            } else if (!boardAccepts(kind, chassisTier, parts, p.tier, p)) {
                // Installed parts must keep fitting their slots under the new board.
                return t("board_parts", p.tier);
            }
            // By this point, boardAccepts has also re-checked every installed CPU against this
            // board's generation range.
            return null;
        } else if (mb <= 0) {
            // No board yet: the rest of the system stays locked.
            return Component.translatable("gui.laptopmod.locked.no_board");
        } else if (p.tier > mb) {
            // A tier above the board and a tier below its window are split so each gets its own
            // message.
            return t("tier", p.tier, noun(p.type), p.tier);
        } else if (!tierFits(p.type, mb, p.tier)) {
            return t("tier_low", p.tier, noun(p.type), mb);
        }
        // When cpuFits fails, the board, its spec and the CPU's spec are all non-null, so the
        // dereferences below hold.
        PartItem board = board(parts);
        if (p.type == PartType.CPU && !cpuFits(board, p)) {
            PartSpec b = board.partSpec;
            return t("socket", b.socket,
                     PartSpec.genLabel(b.kind, b.genMin()), PartSpec.genLabel(b.kind, b.genMax()),
                     PartSpec.genLabel(p.partSpec.kind, p.partSpec.generation()));
        }
        // Type and tier fit: the bay must still be one the board exposes.
        return switch (type) {
            case STORAGE -> {
                if (idx >= 14 && idx < 16) {
                    // M.2 bays take NVMe drives only.
                    if (p instanceof DriveItem d && d.driveType == DriveType.NVME) {
                        // An M.2 bay beyond the board's M.2 count is locked, and the reason quotes
                        // that count.
                        yield (idx - 14) < PartSpecs.boardM2Slots(kind, mb) ? null
                            : Component.translatable("gui.laptopmod.locked.m2",
                                PartSpecs.boardM2Slots(kind, mb));
                    }
                    yield t("m2_nvme");
                } else if (kind == ComputerKind.DESKTOP && p instanceof DriveItem d && d.driveType == DriveType.NVME) {
                    // Desktops take NVMe drives in their M.2 bays only.
                    yield t("nvme_only");
                } else {
                    yield (LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb)) ? null
                        : Component.translatable("gui.laptopmod.locked.storage",
                            PartSpecs.boardStorageSlots(kind, mb));
                }
            }
            // The locked-bay reason quotes the board's slot count.
            case PSU -> LaptopStorage.psuOrdinal(idx) < PartSpecs.boardPsuSlots(kind, mb)
                ? null : Component.translatable("gui.laptopmod.locked.psu", PartSpecs.boardPsuSlots(kind, mb));
            // Bays are counted from the first slot of each range, so RAM in slot 7 needs a board
            // with at least three RAM slots.
            case RAM -> (idx - 5) < PartSpecs.boardRamSlots(kind, mb)
                ? null : Component.translatable("gui.laptopmod.locked.ram", PartSpecs.boardRamSlots(kind, mb));
            case GPU -> (idx - 11) < PartSpecs.boardGpuSlots(kind, mb)
                ? null : Component.translatable("gui.laptopmod.locked.gpu", PartSpecs.boardGpuSlots(kind, mb));
            case CPU -> (idx - 1) < PartSpecs.boardCpuSlots(kind, mb)
                ? null : Component.translatable("gui.laptopmod.locked.cpu", PartSpecs.boardCpuSlots(kind, mb));
            case COOLER -> (idx - 16) < PartSpecs.boardCoolerSlots(kind, mb)
                ? null : Component.translatable("gui.laptopmod.locked.cooler", PartSpecs.boardCoolerSlots(kind, mb));
            // Every other slot type, the screen slot included, has no board slot count to check.
            default -> null;
        };
    }

    /**
     * Why {@code stack} can't be used <em>anywhere</em> on the chassis: {@code null} if any eligible slot takes it,
     * otherwise the reason from the first type-matching slot, or a "no such slot" reason when there is none.
     */
    @Nullable
    public static Component rejectAnywhere(ComputerKind kind, int chassisTier, List<ItemStack> parts, ItemStack stack) {
        PartType own = stack.getItem() instanceof PartItem p ? p.type : null;
        boolean saver = stack.getItem() instanceof PowerSaverItem;
        if (own == null && !saver) {
            return t("not_part");
        }
        Component first = null;
        // Slot 0 is scanned too, so a motherboard is judged through the same reject chain as when
        // it is dropped into that slot.
        for (int i = 0; i < 22; i++) {
            if (!slotExists(kind, i)) {
                continue;
            }
            PartType type = slotType(kind, i);
            // The saver's own slot is the one with no part type. The cast only runs when own is
            // non-null, which means the item is a PartItem.
            boolean ownSlot = saver ? type == null : type != null && own != null && typeFits((PartItem) stack.getItem(), type);
            if (ownSlot) {
                Component why = reject(kind, chassisTier, parts, i, stack);
                if (why == null) {
                    return null; // it fits at least one of its bays
                }
                // The reason kept is from the lowest-index matching slot, not the last one tried.
                if (first == null) {
                    first = why;
                }
            }
        }
        // own is non-null whenever saver is false, because of the early return above.
        return first != null ? first : t("no_type_slot", kindName(kind), saver ? Component.translatable("gui.laptopmod.part.saver") : noun(own));
    }
}
