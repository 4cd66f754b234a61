/*
 * Maps each dive computer model in a fixed enum to what a download needs: a link profile from
 * DeviceProfile, a downloader of the right protocol class, and the brand and model names shown to
 * the user. createDownloader calls getDeviceProfile and passes its result to the new downloader
 * through setDeviceType, so when a model is added or regrouped the two switches must stay in step.
 * All four methods are static switches with no shared state. Unknown has no case in any of them,
 * so each returns null for it.
 */
package com.galrelin.common.bluebuddyapp.dcdownload;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;

public class DeviceCatalog {

	/**
	 * The constant names are only keys for the four lookups below; the text shown to users comes
	 * from getBrandName and getModelName. Grouping here says nothing about protocol, which is
	 * decided per switch.
	 */
	public enum DeviceType {
		Unknown,
		SuuntoD4,
		SuuntoD4i,
		SuuntoD6,
		SuuntoD6i,
		SuuntoD9,
		SuuntoD9TX,
		SuuntoDX,
		SuuntoCobra3,
		SuuntoCobra2,
		SuuntoVyper,
		SuuntoVyperAir,
		SuuntoVytec,
		SuuntoHelo2,
		SuuntoCobra,
		SuuntoZoop,
		SuuntoZoopNovo,
		OceanicAtom3,
		OceanicOc1,
		OceanicOcs,
		OceanicOci,
		OceanicVT3,
		OceanicVT4,
		OceanicProPlus21,
		OceanicProPlus3,
		OceanicVeo250,
		OceanicVeo2,
		OceanicVeo3,
		OceanicGeo,
		OceanicGeo2,
		AerisAtmosAi,
		AerisAtmosAi2,
		AerisA300Ai,
		AerisA300Xt,
		AerisA300,
		AerisEliteT3,
		AerisManta,
		AerisXR2,
		MaresPuck,
		MaresPuckAir,
		MaresPuck2,
		AqualungI300,
		SherwoodAmphos,
		SherwoodAmphosAir,
		SherwoodWisdom3,
		SherwoodWisdom2,
		SherwoodInsight,
		SherwoodInsight2,
		GenesisReactPro,
		TusaElement2,
		TusaZen,
		TusaZenAir,
		TusaTalis,
	}
	
	/**
	 * Several enum values can share one DiveComputerModel, so models that speak the same link
	 * protocol get the same profile; for example SuuntoD4, SuuntoD6 and SuuntoD9 all get
	 * SuuntoDSeries. Returns null for Unknown, and a null argument throws NullPointerException at
	 * the switch, as with any enum switch in Java.
	 */
	public static DeviceProfile getDeviceProfile(DeviceType deviceType) {
		DeviceProfile result = null;
		switch (deviceType) {
		case SuuntoD4:
		case SuuntoD6:
		case SuuntoD9:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoDSeries);
			break;
		case SuuntoD4i:
		case SuuntoD6i:
		case SuuntoD9TX:
		case SuuntoDX:
		// SuuntoZoopNovo takes the Di series profile, not the low-speed Zoop profile that
		// SuuntoZoop gets below.
		case SuuntoZoopNovo:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoDiSeries);
			break;
		case SuuntoCobra3:
		case SuuntoCobra2:
		case SuuntoVyperAir:
		case SuuntoHelo2:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoVyperAir);
			break;
		case SuuntoCobra:
		case SuuntoVytec:
		case SuuntoZoop:
		case SuuntoVyper:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoZoopLowSpeed);
			break;
		case OceanicOc1:
		case OceanicOci:
		case OceanicOcs:
		case OceanicVT4:
		case OceanicVeo2:
		case OceanicVeo3:
		case OceanicProPlus21:
		case OceanicProPlus3:
		case OceanicGeo:
		case OceanicGeo2:
		case OceanicAtom3:
		case SherwoodWisdom2:
		case SherwoodWisdom3:
		case SherwoodInsight2:
		case SherwoodAmphos:
		case SherwoodAmphosAir:
		case AerisA300Ai:
		case AerisA300:
		case AerisA300Xt:
		case AerisManta:
		case AerisAtmosAi2:
		case AqualungI300:
		case TusaZen:
		case TusaElement2:
		case TusaTalis:
		case TusaZenAir:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.OceanicOcx);
			break;
		// These two use AsciiDownloadBase in createDownloader, like the OceanicOcx group, but get
		// their own OceanicVt3 profile here.
		case OceanicVT3:
		case AerisEliteT3:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.OceanicVt3);
			break;
		// AerisAtmosAi is the only model on the PelagicAtmosAi profile; AerisAtmosAi2 goes to
		// OceanicOcx instead.
		case AerisAtmosAi:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.PelagicAtmosAi);
			break;
		case OceanicVeo250:
		case AerisXR2:
		case SherwoodInsight:
		case GenesisReactPro:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.OceanicVeo250);
			break;
		case MaresPuck:
		case MaresPuckAir:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.MaresPuck);
			break;
		case MaresPuck2:
			result = DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.MaresPuck2);
			break;
		}
		return result;
	}
	
	/**
	 * Picks the downloader class by protocol family and gives it the profile from
	 * getDeviceProfile, so class and profile both follow from the same enum value. For example
	 * SuuntoD6i yields a SuuntoModDownloader set to SuuntoDiSeries, while SuuntoD6 yields the same
	 * class set to SuuntoDSeries. For Unknown nothing is created and null is returned.
	 */
	public static DcBuddyDownloader createDownloader(DeviceType deviceType, DcBuddyCommunicationManager mgr) {
		DcBuddyDownloader result = null;
		switch (deviceType) {
		case SuuntoD4:
		case SuuntoD6:
		case SuuntoD9:
		case SuuntoD4i:
		case SuuntoD6i:
		case SuuntoD9TX:
		case SuuntoDX:
		case SuuntoCobra3:
		case SuuntoCobra2:
		case SuuntoVyperAir:
		case SuuntoHelo2:
		case SuuntoZoopNovo:
			{
				// One class serves the D series, Di series and Vyper Air profiles; the profile set
				// right after construction is what sets them apart.
				SuuntoModDownloader downloader = new SuuntoModDownloader(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case SuuntoCobra:
		case SuuntoVytec:
		case SuuntoZoop:
		case SuuntoVyper:
			{
				// SuuntoOldDownloader serves only the four models on the low-speed Zoop profile.
				SuuntoOldDownloader downloader = new SuuntoOldDownloader(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case OceanicOc1:
		case OceanicOci:
		case OceanicOcs:
		case OceanicVT4:
		case OceanicVeo2:
		case OceanicVeo3:
		case OceanicProPlus21:
		case OceanicProPlus3:
		// OceanicVT3 sits in the AsciiDownloadBase group here, even though getDeviceProfile gives
		// it OceanicVt3 rather than OceanicOcx.
		case OceanicVT3:
		case OceanicGeo:
		case OceanicGeo2:
		case OceanicAtom3:
		case SherwoodWisdom2:
		case SherwoodWisdom3:
		case SherwoodInsight2:
		case SherwoodAmphos:
		case SherwoodAmphosAir:
		case AerisA300Ai:
		case AerisA300:
		case AerisA300Xt:
		case AerisEliteT3:
		case AerisManta:
		case AerisAtmosAi2:
		case AqualungI300:
		case TusaZen:
		case TusaElement2:
		case TusaTalis:
		case TusaZenAir:
			{
				AsciiDownloadBase downloader = new AsciiDownloadBase(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case AerisAtmosAi:
			{
				// AerisAtmosAi is built as an AltMaresPuckDownloader and paired with the
				// PelagicAtmosAi profile.
				AltMaresPuckDownloader downloader = new AltMaresPuckDownloader(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case OceanicVeo250:
		case AerisXR2:
		case SherwoodInsight:
		case GenesisReactPro:
			{
				Veo250Downloader downloader = new Veo250Downloader(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case MaresPuck:
		case MaresPuckAir:
			{
				MaresPuckDownloader downloader = new MaresPuckDownloader(mgr);
				result = downloader;
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		case MaresPuck2:
			{
				MaresPuck2Downloader downloader = new MaresPuck2Downloader(mgr);
				result = downloader;
				// MaresPuck2Downloader falls back to the MaresPuck2 profile itself when none was
				// set, and getDeviceProfile returns that same profile here.
				downloader.setDeviceType(getDeviceProfile(deviceType));
			}
			break;
		}
		return result;
	}
	
	/**
	 * Brand text follows each constant's prefix and is separate from the protocol grouping. So
	 * OceanicVeo250 gives "Oceanic" while AerisXR2, which shares its downloader and profile, gives
	 * "Aeris". Returns null for Unknown.
	 */
	public static String getBrandName(DeviceType deviceType) {
		String result = null;
		switch (deviceType) {
		case SuuntoD4:
		case SuuntoD6:
		case SuuntoD9:
		case SuuntoD4i:
		case SuuntoD6i:
		case SuuntoD9TX:
		case SuuntoDX:
		case SuuntoCobra3:
		case SuuntoCobra2:
		case SuuntoVyperAir:
		case SuuntoHelo2:
		case SuuntoZoopNovo:
		case SuuntoCobra:
		case SuuntoVytec:
		case SuuntoZoop:
		case SuuntoVyper:
			result = "Suunto";
			break;
		case OceanicOc1:
		case OceanicOci:
		case OceanicOcs:
		case OceanicVT4:
		case OceanicVeo2:
		case OceanicVeo3:
		case OceanicProPlus21:
		case OceanicProPlus3:
		case OceanicVT3:
		case OceanicGeo:
		case OceanicGeo2:
		case OceanicAtom3:
		case OceanicVeo250:
			result = "Oceanic";
			break;
		case SherwoodWisdom2:
		case SherwoodWisdom3:
		case SherwoodInsight2:
		case SherwoodAmphos:
		case SherwoodAmphosAir:
		case SherwoodInsight:
			result = "Sherwood";
			break;
		case AerisA300Ai:
		case AerisA300:
		case AerisA300Xt:
		case AerisEliteT3:
		case AerisManta:
		case AerisAtmosAi2:
		case AerisAtmosAi:
		case AerisXR2:
			result = "Aeris";
			break;
		case AqualungI300:
			result = "Aqua Lung";
			break;
		case TusaZen:
		case TusaElement2:
		case TusaTalis:
		case TusaZenAir:
			result = "TUSA";
			break;
		case GenesisReactPro:
			result = "Genesis";
			break;
		case MaresPuck:
		case MaresPuckAir:
		case MaresPuck2:
			result = "Mares";
			break;
		}
		return result;
	}
	
	/**
	 * Returns the model name without the brand, so a full label also needs getBrandName. Returns
	 * null for Unknown.
	 */
	public static String getModelName(DeviceType deviceType) {
		String result = null;
		switch (deviceType) {
		case SuuntoD4:
			result = "D4";
			break;
		case SuuntoD6:
			result = "D6";
			break;
		case SuuntoD9:
			result = "D9";
			break;
		case SuuntoD4i:
			result = "D4i";
			break;
		case SuuntoD6i:
			result = "D6i";
			break;
		case SuuntoD9TX:
			result = "D9TX";
			break;
		case SuuntoDX:
			result = "DX";
			break;
		case SuuntoCobra3:
			result = "Cobra 3";
			break;
		case SuuntoCobra2:
			result = "Cobra 2";
			break;
		case SuuntoVyperAir:
			result = "Vyper Air";
			break;
		case SuuntoHelo2:
			result = "HelO2";
			break;
		case SuuntoZoopNovo:
			result = "Zoop Novo";
			break;
		case SuuntoCobra:
			result = "Cobra";
			break;
		case SuuntoVytec:
			result = "Vytec";
			break;
		case SuuntoZoop:
			result = "Zoop";
			break;
		case SuuntoVyper:
			result = "Vyper";
			break;
		case OceanicOc1:
			result = "OC1";
			break;
		case OceanicOci:
			result = "OCi";
			break;
		case OceanicOcs:
			result = "OCS";
			break;
		case OceanicVT4:
			result = "VT4";
			break;
		case OceanicVeo2:
			result = "Veo 2";
			break;
		case OceanicVeo3:
			result = "Veo 3";
			break;
		case OceanicProPlus21:
			result = "Pro Plus 2 (Metal Buttons)";
			break;
		case OceanicProPlus3:
			result = "Pro Plus 3";
			break;
		case OceanicVT3:
			result = "VT3";
			break;
		case OceanicGeo:
			result = "Geo";
			break;
		case OceanicGeo2:
			result = "Geo 2";
			break;
		case OceanicAtom3:
			result = "Atom 3";
			break;
		case SherwoodWisdom2:
			result = "Wisdom 2";
			break;
		case SherwoodWisdom3:
			result = "Wisdom 3";
			break;
		case SherwoodInsight2:
			result = "Insight 2";
			break;
		case SherwoodAmphos:
			result = "Amphos";
			break;
		case SherwoodAmphosAir:
			result = "Amphos Air";
			break;
		case AerisA300Ai:
			result = "A300 AI";
			break;
		case AerisA300:
			result = "A300";
			break;
		case AerisA300Xt:
			result = "A300 XT";
			break;
		case AerisEliteT3:
			result = "Elite T3";
			break;
		case AerisManta:
			result = "Manta";
			break;
		case AerisAtmosAi2:
			// AerisAtmosAi2 and AerisAtmosAi share the name "Atmos AI" and differ only by the
			// button note. That note is what tells users apart two models with different profiles
			// and downloaders.
			result = "Atmos AI (Metal Buttons)";
			break;
		case AqualungI300:
			result = "i300";
			break;
		case TusaZen:
			result = "Zen IQ-900";
			break;
		case TusaElement2:
			result = "Element II";
			break;
		case TusaTalis:
			result = "Talis";
			break;
		case TusaZenAir:
			result = "Zen Air";
			break;
		case AerisAtmosAi:
			result = "Atmos AI (Plastic Buttons)";
			break;
		case OceanicVeo250:
			result = "Veo 250";
			break;
		case AerisXR2:
			result = "XR2";
			break;
		case SherwoodInsight:
			result = "Insight";
			break;
		case GenesisReactPro:
			result = "React Pro";
			break;
		case MaresPuck:
			result = "Puck";
			break;
		case MaresPuckAir:
			result = "Puck Air";
			break;
		case MaresPuck2:
			result = "Puck 2";
			break;
		}
		return result;
	}
}
