/*
 * Runs the app store and the device-info screen. storeInstall and storeRemove call install and
 * uninstall. Those edit the installed-app list inside the OS tag, write it back with setInstalled
 * and store it with saveOs. Then storeList sends the new list, free space and capacity. A null
 * Answer means the request was ignored without a message, but the list is still resent. sysInfo
 * reports the hardware limits, the file counts per category and the size of each installed app.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** Магазин приложений и «Об устройстве» — установка и стирание приложений с учётом
 *  места на диске. */
final class StoreOs extends OsContext {

    StoreOs(OsContext from) { super(from); }

    void storeList() {
        CompoundTag out = new CompoundTag();
        ListTag apps = new ListTag();
        for (String a : AppCatalog.installed(os())) {
            apps.add(StringTag.valueOf(a));
        }
        out.put("installed", apps);
        out.putBoolean("online", menu.link().online());
        out.putInt("free", freeSpace());
        out.putInt("capacity", menu.capacity());
        reply("store_list", out);
    }

    void storeInstall(CompoundTag in) {
        var a = install(in.getString("app"));
        // With a null Answer no message is sent, but storeList still runs, so the client's view is
        // resynced either way.
        if (a != null) message("store_install", a.ok(), a.msg());
        storeList();
    }

    /** Установка приложения: только интернет, место в диске и правильный носитель. */
    Answer install(String app) {
        CompoundTag os = os();
        List<String> installed = AppCatalog.installed(os);
        // These cases return null, with no message: a laptop kind that does not use the store, an
        // app not in STORE, or an app already installed.
        if (!AppCatalog.usesStore(menu.kind()) || !AppCatalog.STORE.containsKey(app)
                || installed.contains(app)) {
            return null;
        }
        if (!menu.link().online()) {
            return new Answer(false, Component.translatable("os.laptopmod.offline"));
        }
        int size = AppCatalog.size(app);
        // Example: an app of size 5 with 3 free fails with no_space, showing 5 and 3.
        if (freeSpace() < size) {
            return new Answer(false, Component.translatable("os.laptopmod.store.no_space",
                    size, freeSpace()));
        }
        // The change is written back into the os tag with setInstalled and then stored with
        // saveOs.
        installed.add(app);
        AppCatalog.setInstalled(os, installed);
        saveOs(os);
        return new Answer(true, Component.translatable("os.laptopmod.store.installed",
                Component.translatable("os.laptopmod.app." + app), size));
    }

    void storeRemove(CompoundTag in) {
        var a = uninstall(in.getString("app"));
        if (a != null) message("store_remove", a.ok(), a.msg());
        storeList();
    }

    /** Стирание приложения; у сортировщика заодно выключается автосортировка. */
    Answer uninstall(String app) {
        CompoundTag os = os();
        List<String> installed = AppCatalog.installed(os);
        // remove returns false when the app is not installed, and that gives a null Answer.
        // Removal needs no online check here, unlike install.
        if (!installed.remove(app)) return null;
        AppCatalog.setInstalled(os, installed);
        // Removing the sorter also clears autoSort, so the flag does not stay on with the app
        // gone.
        if (app.equals("sort")) os.putBoolean("autoSort", false);
        saveOs(os);
        return new Answer(true, Component.translatable("os.laptopmod.store.removed",
                Component.translatable("os.laptopmod.app." + app), AppCatalog.size(app)));
    }

    /** «Об устройстве»: железо, файлы по категориям и установленные приложения. */
    void sysInfo() {
        CompoundTag out = new CompoundTag();
        out.putInt("capacity", menu.capacity());
        out.putInt("apps", menu.appSpace());
        out.putInt("ram", menu.ramLimit());
        out.putInt("drives", menu.storageCapacity());
        out.putInt("cpu", menu.cpuLimit());
        out.putInt("bootTicks", menu.bootTotal());
        // Speed is base boot ticks divided by the actual boot ticks. For example, base 100 and a
        // total of 50 give 2.0. A total of zero or less reports 0 instead of dividing.
        out.putDouble("speed", menu.bootTotal() <= 0 ? 0 : (double) Config.BOOT_BASE_TICKS.get() / menu.bootTotal());
        // The order of these names matches the indices that category returns, 0 to 4.
        String[] names = {"blocks", "tools", "food", "parts", "other"};
        int[] counts = new int[names.length];
        for (ItemStack s : menu.fileTypes()) {
            // Each stack adds its item count, not 1, so the totals count items rather than stacks.
            counts[category(s)] += s.getCount();
        }
        CompoundTag cats = new CompoundTag();
        for (int i = 0; i < names.length; i++) {
            cats.putInt(names[i], counts[i]);
        }
        out.put("files", cats);
        CompoundTag apps = new CompoundTag();
        for (String a : AppCatalog.installed(os())) {
            apps.putInt(a, AppCatalog.size(a));
        }
        out.put("appList", apps);
        reply("sysinfo", out);
    }

    /**
     * The checks run in order, so the first match wins. Any laptopmod item is "parts" (3), even a
     * block item. After that come block items (0), food (2), damageable items or armor (1) and
     * everything else (4).
     */
    static int category(ItemStack s) {
        if (BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("laptopmod")) return 3;
        if (s.getItem() instanceof BlockItem) return 0;
        if (s.has(DataComponents.FOOD)) return 2;
        if (s.isDamageableItem() || s.getItem() instanceof ArmorItem) return 1;
        return 4;
    }
}
