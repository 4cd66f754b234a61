/*
 * Maps a numeric model id, or a DeviceCatalog.DeviceType, to a fixed set of memory boundaries and
 * a page size, with each boundary also kept divided by 16. forDevice turns an enum constant into
 * an id and hands it to forModelId, which picks the numbers from a switch. Ids with no case there
 * get the default layout, and that includes several ids that forDevice produces. Instances are
 * plain holders with public mutable fields and no checks on the values passed in.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

public class MemoryLayout {
    public int pageSize;

    public int ramStart;
    public int romStart;
    public int flashEnd;
    public int limit;

    public int ramPages;
    public int romPages;
    public int flashPages;
    public int limitPages;

    /**
     * The four addresses are stored as given, and each ...Pages field is its address divided by 16
     * with integer truncation, whatever pageSize is: ram 0x0240 gives ramPages 36, and end 0x1FE00
     * gives limitPages 8160.
     */
    public MemoryLayout(int ram, int rom, int flash, int end, int pageSize) {
        this.pageSize = pageSize;

        ramStart = ram;
        romStart = rom;
        flashEnd = flash;
        limit = end;

        ramPages = ram / 16;
        romPages = rom / 16;
        flashPages = flash / 16;
        limitPages = end / 16;
    }

    /**
     * Ids that share a layout fall through to the same return, and the arguments follow the
     * constructor order ram, rom, flash, end, pageSize. Only the 0x434E group and 0x454B use a
     * page size of 16. Any id not listed, including 0, reaches the default, whose end of 0xFE00
     * differs from every listed one.
     */
    public static MemoryLayout forModelId(int modelId) {
        switch (modelId) {
            case 0x4244:
                return new MemoryLayout(0x0240, 0x0440, 0x0450, 0x8000, 8);
            case 0x4247:
            case 0x424C:
            case 0x4255:
            case 0x425A:
            case 0x4354:
                return new MemoryLayout(0x0400, 0x0600, 0x0610, 0x8000, 8);
            case 0x4258:
            case 0x4259:
            case 0x4455:
                return new MemoryLayout(0x0240, 0x0A40, 0x0A50, 0x10000, 8);
            case 0x434E:
            case 0x4449:
            case 0x4451:
                return new MemoryLayout(0x0240, 0x0A40, 0x0A50, 0x1FE00, 16);
            case 0x4447:
            case 0x4452:
                return new MemoryLayout(0x0420, 0x0A40, 0x0A50, 0x1FE00, 8);
            case 0x444C:
            case 0x4456:
                return new MemoryLayout(0x0400, 0x0A40, 0x0A50, 0x1FE00, 8);
            case 0x4450:
            case 0x4457:
                return new MemoryLayout(0x0240, 0x0A40, 0x0A50, 0x1FE00, 8);
            case 0x454B:
                return new MemoryLayout(0x10C0, 0x1400, 0x1410, 0x1FE00, 16);

            default:
                return new MemoryLayout(0x0240, 0x0A40, 0x0A50, 0xFE00, 8);
        }
    }

    /**
     * Only some of the ids returned here have a case in forModelId. For example 0x435A, 0x4444 and
     * 0x4545 are not listed there, so those types get the same default layout as an enum constant
     * with no case here, which is sent as id 0.
     */
    public static MemoryLayout forDevice(DeviceCatalog.DeviceType deviceType) {
        switch (deviceType) {
            case OceanicOc1:
                return forModelId(0x434E);
            case AerisXR2:
                return forModelId(0x4255);
            case OceanicVeo3:
                return forModelId(0x435A);
            case OceanicVeo250:
                return forModelId(0x424C);
            case OceanicProPlus21:
                return forModelId(0x4444);
            case OceanicVeo2:
                return forModelId(0x4359);
            case AerisAtmosAi:
                return forModelId(0x4244);
            case AerisAtmosAi2:
                return forModelId(0x4443);
            case AerisEliteT3:
                return forModelId(0x4259);
            case SherwoodInsight:
                return forModelId(0x425A);
            case SherwoodInsight2:
                return forModelId(0x4353);
            case SherwoodWisdom2:
                return forModelId(0x4350);
            case TusaElement2:
                return forModelId(0x4357);
            case SherwoodAmphos:
                return forModelId(0x4545);
            case SherwoodAmphosAir:
                return forModelId(0x4546);
            case AerisManta:
                return forModelId(0x4345);
            case SherwoodWisdom3:
                return forModelId(0x4458);
            case AqualungI300:
                return forModelId(0x4559);
            case TusaZen:
                return forModelId(0x4441);
            case TusaZenAir:
                return forModelId(0x4442);
            case OceanicVT4:
                return forModelId(0x4447);
            case OceanicVT3:
                return forModelId(0x4258);
            case OceanicAtom3:
                return forModelId(0x444C);
            case AerisA300:
                return forModelId(0x445A);
            case AerisA300Ai:
                return forModelId(0x4457);
            case AerisA300Xt:
                return forModelId(0x4541);
            case OceanicProPlus3:
                return forModelId(0x4548);
            case OceanicGeo:
                return forModelId(0x4344);
            case OceanicGeo2:
                return forModelId(0x4446);
            case OceanicOci:
                return forModelId(0x454B);
            case OceanicOcs:
                return forModelId(0x4450);
            case TusaTalis:
                return forModelId(0x454E);

            default:
                return forModelId(0);
        }
    }
}
