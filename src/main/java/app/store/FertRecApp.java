/*
 * Drives a fertilizer workflow. Form inputs kept in the value store behind setValues and the get
 * methods are written into the "java DSS" workbook sheet, and the sheet's derived results are read
 * back into that store. handleRequest routes each request by doWhat either to a setter followed by
 * a refresh, or to a script built from resources and the NitrogenTablePanel. Each section pairs a
 * reset that loads blanks with a refresh that does the sheet round trip, and many refreshes end in
 * refreshSSNM. rebuild must run first because it creates the engine and splitPlan that the
 * refreshes use; sendAnalytics gathers the results into report tables.
 */
package app.store;

import app.fertilizer.FertCache;
import app.fertilizer.NitrogenTablePanel;
import obbemex.HTML5.DSSServer;
import obbemex.backend.Backend;
import obbemex.backend.BuildInfo;
import obbemex.backend.CalcEngine;
import obbemex.backend.Fertilizer;
import obbemex.backend.NutrientCalculator;
import obbemex.backend.SplitApplication;
import obbemex.backend.SplitPlan;
import obbemex.util.RequestData;
import obbemex.util.ServerUtil;
import obbemex.util.Workbook;

import java.util.ArrayList;

/**
 * splitPlan holds the plan used by the curNM keys and the "ffp" report tables. sasSplits holds the
 * recommended plan, read from the sheet's source-and-splitting rows; both are priced in
 * calcPrices.
 */
public final class FertRecApp extends Backend
    {
    /**
     * Builds the shared container in a fixed order. ServerUtil.init runs before the cache and
     * panel, which both take this backend. The fertilizer database is registered and selected
     * before the workbook opens, and saved values load before defaults and session setup.
     */
    public FertRecApp()
        {
        super();

        // These are the four recommendation slots that resetSourceNSplit and refreshSourceNSplit
        // clear and refill by index 0 to 3.
        sasSplits = new SplitApplication[]
            {new SplitApplication(0), new SplitApplication(25), new SplitApplication(35), new SplitApplication(45)};

        BuildInfo.buildTime = "2016-12-16 09:03:29"; //--update buildtime here

        System.out.println("===>>>!Creating static Data Container!<<<===");

        ServerUtil.init();
        cache = new FertCache(this);
        database = new NitrogenTablePanel(this);
        // The crop is fixed on the panel before any request. The same panel object backs every
        // NitrogenTablePanel cast in getHtml5Value and handleRequest.
        database.setCrop("maize");

    //==========================setup fertilizers
        SplitApplication.registry.put("java DSS local database", ServerUtil.openDatabase("NERCH", "MIDALLILALONINOMM",
            "rqY2y2uu3hN29q9SS19n7y7qn1yn2Yux9akk7HgUxNS38Ur yfaYhqU31r27d19qHkn323x3u98NsSUg2", ServerUtil.online ? new String[]
                {
                DSSServer.realPath
                } : new String[0]));
        // Selects the entry just put under the same key. The registration passes
        // DSSServer.realPath only when ServerUtil.online is set, and an empty path array
        // otherwise.
        SplitApplication.select("java DSS local database");
    //============================

        workbook = new Workbook("NERCH.xls", this);

        pageCount = 5;

        // Saved values load first, then initDefaults sets six keys, then the session is
        // initialised.
        loadSavedValues();
        initDefaults();
        initSession();

        // Called once here, after values and session are in place.
        SplitPlan.start();

        System.out.println("===>>>!Static Data Container Created!<<<===");
        }

    /**
     * Seeds six keys in key, value pairs. country starts empty, so calcPrices passes "" to the
     * price lookups until something sets it.
     */
    @Override
    protected final void initDefaults()
        {
        setValues(new Object[]
            {
            "dssId", "NERCH",
            "currency", "RMB",
            "NM.calOtherNutri", Boolean.FALSE,
            "country", "",
            "KillFertBag", true,
            "sas_recommend_in", "rec_kg",
            });
        }

    /**
     * Recreates the per-session objects and resets every section. nutrientCalc is built once and
     * only updated afterwards, while engine and splitPlan are replaced on each call. The order
     * matters: refreshSetup writes nutrientCalc's units, and resetCurrentNM calls splitPlan.reset.
     * resetSourceNSplit copies the final rates that resetSSNM just read, and resetProfAn prices
     * the lists filled by the earlier resets.
     */
    @Override
    public final void rebuild()
        {
        resetState();
        if (nutrientCalc == null)
            nutrientCalc = new NutrientCalculator(getString("weight"), getString("area"), this);
        else
            nutrientCalc.update(getString("weight"), getString("area"), this);

        engine = new CalcEngine(this);
        splitPlan = new SplitPlan(engine, this);

        refreshSetup();
        resetCurrentNM();
        resetSSNM();
        resetSourceNSplit();
        resetProfAn();
        }

    /**
     * After this, methods that dereference splitPlan, such as refreshCurrentNM and calcPrices,
     * throw NullPointerException until rebuild runs again.
     */
    @Override
    public final void release()
        {
        engine = null;
        splitPlan = null;
        }

    /**
     * Writes the unit names and factors into K6:L7 and the seven crop settings into L16:L22. The
     * settings are then replaced with the sheet's values from M16:M22, so the stored settings take
     * whatever form column M returns.
     */
    @Override
    public final void refreshSetup()
        {
        // Each round trip begins with selectSheet so that the cell addresses below refer to the
        // java DSS sheet.
        workbook.selectSheet("java DSS");
        workbook.writeCells("K6", nutrientCalc.weightUnit, "L6", nutrientCalc.weightFactor
            , "K7", nutrientCalc.areaUnit, "L7", nutrientCalc.areaFactor
            , "L16", getString("region"), "L17", getString("province")
            , "L18", getString("gseason"), "L19", getString("rvar")
            , "L20", getString("growth_dur"), "L21",getString("crop_est"), "L22",getString("seedling_age"));
        setValues(new Object[]
            {
            "region",workbook.readText("M16")
            ,"province",workbook.readText("M17")
            ,"gseason",workbook.readText("M18")
            ,"rvar",workbook.readText("M19")
            ,"growth_dur",workbook.readText("M20")
            ,"crop_est",workbook.readText("M21")
            ,"seedling_age",workbook.readText("M22")
            });
        }

    /**
     * Clears the farmer's current-practice inputs to blanks and the nutrient totals to zero,
     * resets the split plan, and then recomputes through refreshCurrentNM. curNM_cur_split starts
     * at 1, the lowest value the clamp in refreshCurrentNM keeps.
     */
    private void resetCurrentNM()
        {
        System.out.println("reset nm");
        workbook.selectSheet("java DSS");

        setValues(new Object[]
            {
            "farmerName", "",
            "currentNM_FreshYield", "", "currentNM_MoistureContent", "", "currentNM_FieldSizeHa", "",
            "currentNM_FieldSizeLocUnit", "",
            "currentNM_splits", "",
            "curNM_orgN", 0f, "curNM_orgP", 0f, "curNM_orgK", 0f, "curNM_inorgN", 0f, "curNM_inorgP", 0f, "curNM_inorgK",
                    0f, "curNM_org_t", 0f,
            "curNM_cur_split", 1,
            "curNM_cur_split_DAS", 0,
            });
        // Must run before refreshCurrentNM, which writes splitPlan.splits[0..3].das into K12:N12.
        splitPlan.reset();
        refreshCurrentNM();
        }

    /**
     * Writes yield, moisture, field size, split count, the four split DAS values and the six
     * nutrient totals into columns K to T. It then reads the sheet's versions back from M, N, B,
     * C, T and A, clamps the current split number, and stores that split's DAS.
     */
    private void refreshCurrentNM()
        {
        workbook.selectSheet("java DSS");
        workbook.writeCells("K10", getRaw("currentNM_FreshYield"), "L10", getRaw("currentNM_MoistureContent")
            , "O10", getRaw("currentNM_FieldSizeHa"), "P10", getRaw("currentNM_FieldSizeLocUnit")
            , "S10", getRaw("currentNM_splits")
            , "K12", splitPlan.splits[0].das, "L12", splitPlan.splits[1].das
            , "M12", splitPlan.splits[2].das, "N12", splitPlan.splits[3].das
            , "T14", getCell("curNM_inorgN"), "T15", getCell("curNM_inorgP"), "T16", getCell("curNM_inorgK")
            , "T17", getCell("curNM_orgN"), "T18", getCell("curNM_orgP"), "T19", getCell("curNM_orgK"));
        // splitCount is set from T10 before isMatched is called in the setValues below.
        splitPlan.splitCount = workbook.readInt("T10");

        setValues("currentNM_FreshYield", workbook.readFloat("M10"), "currentNM_MoistureContent", workbook.readFloat("N10")
            , "currentNM_FieldSizeHa", workbook.readFloat("B6"), "currentNM_FieldSizeLocUnit", workbook.readFloat("C6")
            , "currentNM_splits", workbook.readInt("T10")
            , "currentNM_YieldAtMoisture", workbook.readFloat("A6")
            , "curNM_FertMatch", splitPlan.isMatched());

        // DAS values come back from O12:R12 and replace what was written to K12:N12, so splitPlan
        // holds the sheet's version.
        splitPlan.splits[0].setDas(workbook.readInt("O12"));
        splitPlan.splits[1].setDas(workbook.readInt("P12"));
        splitPlan.splits[2].setDas(workbook.readInt("Q12"));
        splitPlan.splits[3].setDas(workbook.readInt("R12"));

        // Clamps the split into 1..currentNM_splits. With a current split of 5 and 3 splits it
        // becomes 3. With 0, a negative value, or a split count of 0 it becomes 1. With 2 and 3
        // splits it stays 2.
        int cs;
        if ((cs = getInt("curNM_cur_split")) > getInt("currentNM_splits") && getInt("currentNM_splits") != 0)
            cs = getInt("currentNM_splits");
        else if (cs <= 0 || getInt("currentNM_splits") == 0)
            cs = 1;

        // cs - 1 turns the 1-based split number into an array index; that split's DAS becomes the
        // shown current DAS.
        int cs_das = splitPlan.splits[cs - 1].das;

        putValues("curNM_cur_split", cs, "curNM_cur_split_DAS", cs_das);

        // Runs last, with the count just read from T10 into currentNM_splits.
        splitPlan.setSplitCount(getInt("currentNM_splits"));
        }

    /**
     * Tab "Organic" adds to the organic list. Any other tab is parsed as a 1-based split number,
     * so "2" adds to split index 1, and a non-numeric tab throws NumberFormatException. Totals are
     * then recomputed from the complete lists rather than adjusted by the new amount, and
     * refreshCurrentNM writes them to T14:T19.
     */
    @Override
    public final void addCurrentFert(String tab, String fertilizer, float qty)
        {
        Fertilizer f = new Fertilizer(engine, nutrientCalc, fertilizer, qty, this);
        if (tab.equals("Organic")) splitPlan.addOrgFert(f);
        else splitPlan.addFert(Integer.parseInt(tab) - 1, f);

        // Entries 0, 1 and 2 of each array are stored as N, P and K. Organic tonnage is the summed
        // amount of the organic list.
        float orgNutrients[] = Fertilizer.orgNutrients(splitPlan.getOrgFerts()),
            inorgNutrients[] = Fertilizer.inorgNutrients(splitPlan.getInorgFerts());
        setValues(
            "curNM_orgN", orgNutrients[0], "curNM_orgP", orgNutrients[1], "curNM_orgK", orgNutrients[2]
            , "curNM_inorgN", inorgNutrients[0], "curNM_inorgP", inorgNutrients[1], "curNM_inorgK", inorgNutrients[2]
            , "curNM_org_t", (float)ServerUtil.sumAmount(splitPlan.getOrgFerts())
            , "curNM_FertMatch", splitPlan.isMatched());
        refreshCurrentNM();
        }

    /**
     * Stores the number as given and leaves the limits to the clamp in refreshCurrentNM, so asking
     * for split 7 with 4 splits selects split 4.
     */
    @Override
    public final void setCurrentSplit(int n)
        {
        setValues("curNM_cur_split", n);
        refreshCurrentNM();
        }

    /**
     * Blanks the site-specific inputs, clears manure, and resets the yield-estimate, previous-crop
     * and response sections. Each of those steps ends in refreshSSNM, so the sheet is recomputed
     * several times, and the last refreshSSNM sees every section reset.
     */
    private void resetSSNM()
        {
        System.out.println("reset ssnm");

        setValues(
            "ssnm_verifiedGrowingEnv", true
            , "ssnm_userInputTargetYield", ""
            , "ssnm_finalTargetYield", ""
            , "ssnm_residueMgt", ""
            , "ssnm_residueMgt_percentRetain", ""
            , "ssnm_userInputNres", "", "ssnm_userInputPres", "", "ssnm_userInputKres", ""
            , "ssnm_accountCreds", "");

        // Also runs refreshManure and refreshSSNM, so manure totals are recomputed from the empty
        // list before the sub-sections reset.
        clearManure();
       
        resetEstYield();
        resetPrevCrop();
        resetEstResponse();

        refreshSSNM();
        }

    /**
     * Writes target yield, residue handling, user residue values, the credit flag and manure N, P
     * and K into columns P and T. It reads back the final target yield, residues, credits, and the
     * initial and final N, P and K rates.
     */
    private void refreshSSNM()
        {
        workbook.selectSheet("java DSS");
        workbook.writeCells(
            "P17", getRaw("ssnm_userInputTargetYield")
            , "P18", getString("ssnm_residueMgt")
            , "P19", getRaw("ssnm_residueMgt_percentRetain")
            , "P20", getRaw("ssnm_userInputNres"), "P21", getRaw("ssnm_userInputPres"), "P22", getRaw("ssnm_userInputKres")
            , "P23", isTrue("ssnm_accountCreds")
            , "T23", getCell("ssnm_manureN"), "T24", getCell("ssnm_manureP"), "T25", getCell("ssnm_manureK"));

        // E8:E10 fill both the SSNM final rates and the source-and-splitting user rates, so each
        // SSNM refresh overwrites rates previously typed in the source section.
        setValues(
            "ssnm_finalTargetYield", workbook.readFloat("A9")
            , "ssnm_residueMgt", workbook.readText("Q18")
            , "ssnm_residueMgt_percentRetain", workbook.readFloat("Q19")
            , "ssnm_userInputNres", workbook.readValue("Q20"), "ssnm_userInputPres", workbook.readValue("Q21")
            , "ssnm_userInputKres", workbook.readValue("Q22")
            , "ssnm_accountCreds", workbook.readBool("Q23")
            , "ssnm_finalNres", workbook.readFloat("E11"), "ssnm_finalPres", workbook.readFloat("E12"), "ssnm_finalKres",
                    workbook.readFloat("E13")
            , "ssnm_Ncreds", workbook.readFloat("C8"), "ssnm_Pcreds", workbook.readFloat("C9"), "ssnm_Kcreds",
                    workbook.readFloat("C10")
            , "ssnm_NinitRate", workbook.readFloat("C11"), "ssnm_PinitRate", workbook.readFloat("C12"), "ssnm_KinitRate",
                    workbook.readFloat("C13")
            , "ssnm_NfinRate", workbook.readFloat("E8"), "ssnm_PfinRate", workbook.readFloat("E9"), "ssnm_KfinRate",
                    workbook.readFloat("E10")
            , "sas_NuserInputRate", workbook.readFloat("E8"), "sas_PuserInputRate", workbook.readFloat("E9"),
                    "sas_KuserInputRate", workbook.readFloat("E10"));

        // Pushes the copied rates into P25:P27 straight away, so the sheet's source section uses
        // them before refreshSourceNSplit runs.
        workbook.writeCells(
            "P25", getRaw("sas_NuserInputRate")
            , "P26", getRaw("sas_PuserInputRate")
            , "P27", getRaw("sas_KuserInputRate"));

        // Per-hectare final yield times field size, through convertWeight. For example, 6 per
        // hectare on 2 hectares with a conversion of 50 gives 6 × 2 × 1000 / 50 = 240.
        setValues("ssnm_finalTargetYieldLocal", convertWeight(getFloat("ssnm_finalTargetYield") * getFloat("currentNM_FieldSizeHa")));
        }

    /**
     * Appends one manure fertilizer. refreshManure recomputes the totals before refreshSSNM writes
     * them into T23:T25.
     */
    @Override
    public final void addManureFert(String fertilizer, float qty)
        {
        Fertilizer f = new Fertilizer(engine, nutrientCalc, fertilizer, qty, this);
        // The array returned by appendFert replaces manureFerts.
        manureFerts = ServerUtil.appendFert(manureFerts, f);
        refreshManure();
        refreshSSNM();
        }

    /**
     * Starts a fresh empty list. refreshManure then sets ssnm_manureApply to "false" and
     * recomputes the totals from that list.
     */
    @Override
    public final void clearManure()
        {
        manureFerts = new Fertilizer[0];
        refreshManure();
        refreshSSNM();
        }

    /**
     * The three nutrient totals are multiplied by field size for the _noHa keys, and total tonnes
     * are divided by field size. For example, 10 t on 2 ha gives ssnm_manure_t/ha of 5; a field
     * size of 0 gives Infinity or NaN from float division rather than an exception.
     * ssnm_manureApply is stored as the text "true" or "false", not as a Boolean.
     */
    @Override
    public final void refreshManure()
        {
        float orgNutrients[] = Fertilizer.orgNutrients(manureFerts);
        float manureTonnes = (float)ServerUtil.sumAmount(manureFerts);

        setValues("ssnm_manureN", orgNutrients[0], "ssnm_manureP", orgNutrients[1], "ssnm_manureK", orgNutrients[2]
            , "ssnm_manureN_noHa", orgNutrients[0] * getFloat("currentNM_FieldSizeHa")
            , "ssnm_manureP_noHa", orgNutrients[1] * getFloat("currentNM_FieldSizeHa")
            , "ssnm_manureK_noHa", orgNutrients[2] * getFloat("currentNM_FieldSizeHa")
            , "ssnm_manure_t", manureTonnes, "ssnm_manure_t/ha", manureTonnes / getFloat("currentNM_FieldSizeHa")
            , "ssnm_manureApply", manureFerts.length == 0 ? "false" : "true");
        }

    /**
     * Multiplies by 1000, then divides by locWeightConversion; 2.5 with a conversion of 50 gives
     * 50.
     */
    @Override
    public final float convertWeight(float valt)
        {
        return valt * 1000 / getFloat("locWeightConversion");
        }

    /**
     * Divides by locAreaConversion; 3 with a conversion of 1.5 gives 2, and a conversion of 0
     * gives Infinity or NaN.
     */
    @Override
    public final float convertArea(float vala)
        {
        return vala / getFloat("locAreaConversion");
        }

    /**
     * Clears the six deficiency flags and the problem-soil choice, then runs the sheet round trip.
     */
    private void resetEstYield()
        {
        setValues(
            "ssnm_yldEst_BDef", false, "ssnm_yldEst_CuDef", false, "ssnm_yldEst_MagDef", false
            , "ssnm_yldEst_SiDef", false, "ssnm_yldEst_SDef", false, "ssnm_yldEst_ZnDef", false
            , "ssnm_yldEst_ProbSoil", "");
        refreshEstYield();
        }

    /**
     * Writes the problem soil to L24, reads it back from M24, and copies the growing environment
     * from A16 into both the yield-estimate key and the source-and-splitting key. refreshSSNM
     * follows so that the SSNM results are read after the change.
     */
    private void refreshEstYield()
        {
        workbook.selectSheet("java DSS");
        workbook.writeCells(
            "L24", getString("ssnm_yldEst_ProbSoil"));
        setValues(
            "ssnm_yldEst_ProbSoil", workbook.readText("M24")
            , "ssnm_yldEst_genv", workbook.readText("A16")
            , "sas_genv", workbook.readText("A16"));
        refreshSSNM();
        }

    /**
     * Empties both previous-crop fertilizer lists and zeroes their totals, so refreshPrevCrop
     * writes zeros to T29:T34.
     */
    private void resetPrevCrop()
        {
        System.out.println("reseting prev crop");
        prevCropOrgFerts = new Fertilizer[0];
        prevCropInorgFerts = new Fertilizer[0];
        setValues(
            "prevCrop_orgN", 0f, "prevCrop_orgP", 0f, "prevCrop_orgK", 0f, "prevCrop_inorgN", 0f, "prevCrop_inorgP", 0f
            , "prevCrop_inorgK", 0f, "prevCrop_org_t", 0f, "prv_crop", "", "prvCrop_waterAvail", ""
            , "prvCrop_yield", "", "prvCrop_MC", "", "prvCrop_mgt_retain", ""
            , "prvCrop_yieldAtMC", "");
        refreshPrevCrop();
        }

    /**
     * Writes crop, water availability, yield, moisture, retention and the six nutrient totals. It
     * reads the sheet's versions from M26:M30, yield at moisture from A19 and B19 into
     * prvCrop_osr, and then re-reads the SSNM results.
     */
    private void refreshPrevCrop()
        {
        System.out.println("remapping prev crop");
        workbook.selectSheet("java DSS");
        workbook.writeCells(
            "L26", getString("prv_crop"), "L27", getString("prvCrop_waterAvail"), "L28", getRaw("prvCrop_yield")
            , "L29", getRaw("prvCrop_MC"), "L30", getRaw("prvCrop_mgt_retain")
            , "T29", getCell("prevCrop_inorgN"), "T30", getCell("prevCrop_inorgP"), "T31", getCell("prevCrop_inorgK")
            , "T32", getCell("prevCrop_orgN"), "T33", getCell("prevCrop_orgP"), "T34", getCell("prevCrop_orgK"));

        setValues("prv_crop", workbook.readText("M26")
            , "prvCrop_waterAvail", workbook.readText("M27")
            , "prvCrop_yield", workbook.readFloat("M28")
            , "prvCrop_MC", workbook.readFloat("M29")
            , "prvCrop_mgt_retain", workbook.readFloat("M30")
            , "prvCrop_yieldAtMC", workbook.readFloat("A19")
            , "prvCrop_osr", workbook.readText("B19"));

        refreshSSNM();
        }

    /**
     * isOrg picks the list that receives the new fertilizer. Totals for both lists are recomputed
     * from the whole arrays, and organic tonnage is the organic list's summed amount, before
     * refreshPrevCrop writes T29:T34.
     */
    @Override
    public final void addPrevCropFert(String fertilizer, float qty, boolean isOrg)
        {
        Fertilizer f = new Fertilizer(engine, nutrientCalc, fertilizer, qty, this);
        // The report builds its table with the inorganic list first, then the organic one.
        if (isOrg) prevCropOrgFerts = ServerUtil.appendFert(prevCropOrgFerts, f);
        else prevCropInorgFerts = ServerUtil.appendFert(prevCropInorgFerts, f);

        float orgNutrients[] = Fertilizer.orgNutrients(prevCropOrgFerts), inorgNutrients[]
            = Fertilizer.orgNutrients(prevCropInorgFerts);
        setValues(
            "prevCrop_orgN", orgNutrients[0], "prevCrop_orgP", orgNutrients[1], "prevCrop_orgK", orgNutrients[2]
            , "prevCrop_inorgN", inorgNutrients[0], "prevCrop_inorgP", inorgNutrients[1], "prevCrop_inorgK", inorgNutrients[2]
            , "prevCrop_org_t", (float)ServerUtil.sumAmount(prevCropOrgFerts)
        );
        refreshPrevCrop();
        }

    /**
     * Blanks the five soil answers before the round trip.
     */
    private void resetEstResponse()
        {
        setValues(
            "estResp_SoilText", "", "estResp_SoilColor", "", "estResp_OMlev", "", "estResp_Plev", ""
            , "estResp_Klev", "");
        refreshEstResponse();
        }

    /**
     * Writes the five soil answers to L32:L36 without its own selectSheet, so it uses the sheet
     * last selected; every selectSheet call in this class names "java DSS". The answers come back
     * from M32:M36 before the SSNM results are re-read.
     */
    private void refreshEstResponse()
        {
        workbook.writeCells(
            "L32", getString("estResp_SoilText"), "L33", getString("estResp_SoilColor")
            , "L34", getString("estResp_OMlev"), "L35", getString("estResp_Plev"), "L36", getString("estResp_Klev"));

        setValues("estResp_SoilText", workbook.readText("M32")
            , "estResp_SoilColor", workbook.readText("M33")
            , "estResp_OMlev", workbook.readText("M34")
            , "estResp_Plev", workbook.readText("M35")
            , "estResp_Klev", workbook.readText("M36"));

        refreshSSNM();
        }

    /**
     * Clears the four recommendation splits, seeds the user rates from the SSNM final rates, and
     * blanks every source choice. It then picks default single-nutrient fertilizers from the
     * database before refreshing.
     */
    private void resetSourceNSplit()
        {
        System.out.println("reset sas");

        sasSplits[0].clearFerts();
        sasSplits[1].clearFerts();
        sasSplits[2].clearFerts();
        sasSplits[3].clearFerts();

        // Reads ssnm_NfinRate, ssnm_PfinRate and ssnm_KfinRate, so resetSSNM has to have run first
        // for these to be current.
        setValues(
            "sas_NuserInputRate", getFloat("ssnm_NfinRate"), "sas_PuserInputRate", getFloat("ssnm_PfinRate")
            , "sas_KuserInputRate", getFloat("ssnm_KfinRate")
            , "sas_splitting", "", "sas_percentX", ""
            , "sas_fertMode", ""
            , "sas_N_SF", "", "sas_P_SF", "", "sas_K_SF", "", "sas_P_CF", "", "sas_N_Sing", "", "sas_K_Sing", ""
            , "sas_NK_NKF", "", "sas_DAP1", "", "sas_DAP2", "", "sas_DAP3", ""
            , "sas_inorgN", 0f, "sas_inorgP", 0f, "sas_inorgK", 0f
        );

        // A count result of "0" in row 0, column 0 skips the N defaults and leaves sas_N_Sing and
        // sas_NK_NKF blank.
        String fSel[][] = Fertilizer.query("fertilizer_NScount");
        if (!fSel[0][0].equals("0"))
            {
            // A name lookup that returns exactly one row wins. Zero rows or several rows fall back
            // to the first row of the broader query; for example, a single "Urea" row sets
            // sas_N_Sing to that row's first column.
            String sel[][] = Fertilizer.query("fertilizer_NSurea", "Urea");
            if (sel.length == 1)
                setValues("sas_N_Sing", sel[0][0]);
            else
                setValues("sas_N_Sing", Fertilizer.query("fertilizer_NSany")[0][0]);
            sel = Fertilizer.query("fertilizer_NSurea", "CRU");
            if (sel.length == 1)
                setValues("sas_NK_NKF", sel[0][0]);
            else
                setValues("sas_NK_NKF", Fertilizer.query("fertilizer_NKany")[0][0]);
            }

        // The same count-then-name pattern chooses the default K fertilizer.
        fSel = Fertilizer.query("fertilizer_KScount");
        if (!fSel[0][0].equals("0"))
            {
            String sel[][] = Fertilizer.query("fertilizer_KSmop", "Potassium chloride");
            if (sel.length == 1)
                setValues("sas_K_Sing", sel[0][0]);
            else
                setValues("sas_K_Sing", Fertilizer.query("fertilizer_KSany")[0][0]);
            }

        // The three defaults just chosen go to resolveSourceFerts here; the four user-chosen keys
        // go to it at the start of refreshSourceNSplit.
        resolveSourceFerts(new String[]
            {
            "sas_N_Sing", "sas_K_Sing", "sas_NK_NKF"
            });
        refreshSourceNSplit();
        }

    /**
     * Writes seven source fertilizer names with their N, P and K percentages and kg per bag into
     * L52:P58, plus rates, splitting, percent and mode into P25:P30. It reads back the sheet's
     * plan as four split blocks in A22:B38, then rebuilds sasSplits from those rows. Finally it
     * totals their inorganic nutrients and writes the totals to G25:G27.
     */
    private void refreshSourceNSplit()
        {
        System.out.println("remap sas");

        resolveSourceFerts(new String[]
            {
            "sas_N_SF", "sas_P_SF", "sas_K_SF", "sas_P_CF"
            });

        workbook.selectSheet("java DSS");
        // Row 52 holds sas_P_CF and rows 53 to 58 the other six keys. Each key keeps its row
        // across columns L to P, so adding a source means adding a row in every column group.
        workbook.writeCells(
            //left
            "L53", getString("sas_N_SF"), "L54", getString("sas_P_SF"), "L55", getString("sas_K_SF"), "L52"
                    , getString("sas_P_CF")
            , "L56", getString("sas_N_Sing"), "L57", getString("sas_K_Sing"), "L58", getString("sas_NK_NKF")
            //middle
            , "M53", getFloat("sas_N_SF-NPercent"), "M54", getFloat("sas_P_SF-NPercent"), "M55",
                    getFloat("sas_K_SF-NPercent"), "M52", getFloat("sas_P_CF-NPercent")
            , "M56", getFloat("sas_N_Sing-NPercent"), "M57", getFloat("sas_K_Sing-NPercent"), "M58",
                    getFloat("sas_NK_NKF-NPercent")
            , "N53", getFloat("sas_N_SF-PPercent"), "N54", getFloat("sas_P_SF-PPercent"), "N55", getFloat("sas_K_SF-PPercent")
                    , "N52", getFloat("sas_P_CF-PPercent")
            , "N56", getFloat("sas_N_Sing-PPercent"), "N57", getFloat("sas_K_Sing-PPercent"), "N58",
                    getFloat("sas_NK_NKF-PPercent")
            , "O53", getFloat("sas_N_SF-KPercent"), "O54", getFloat("sas_P_SF-KPercent"), "O55", getFloat("sas_K_SF-KPercent")
                    , "O52", getFloat("sas_P_CF-KPercent")
            , "O56", getFloat("sas_N_Sing-KPercent"), "O57", getFloat("sas_K_Sing-KPercent"), "O58",
                    getFloat("sas_NK_NKF-KPercent")
            //right
            , "P53", getFloat("sas_N_SF-KgPerBag"), "P54", getFloat("sas_P_SF-KgPerBag"), "P55",
                    getFloat("sas_K_SF-KgPerBag"), "P52", getFloat("sas_P_CF-KgPerBag")
            , "P56", getFloat("sas_N_Sing-KgPerBag"), "P57", getFloat("sas_K_Sing-KgPerBag"), "P58",
                    getFloat("sas_NK_NKF-KgPerBag")
            , "P25", getRaw("sas_NuserInputRate")
            , "P26", getRaw("sas_PuserInputRate")
            , "P27", getRaw("sas_KuserInputRate")
            , "P28", getString("sas_splitting")
            , "P29", getRaw("sas_percentX")
            , "P30", getString("sas_fertMode"));

        // Each block starts with a DAP description and label, followed by fertilizer name and bag
        // rows: four rows for split 1, three for the others. Rates and splitting come back from
        // R25:R27 and Q28:Q30, replacing what was written to P25:P30.
        setValues(
            "sas_DAP1_desc", workbook.readLabel("A22"), "sas_DAP1", workbook.readLabel("B22")
            , "sas_s1_fert1", workbook.readLabel("A23"), "sas_s1_bag1", workbook.readDecimal("B23")
            , "sas_s1_fert2", workbook.readLabel("A24"), "sas_s1_bag2", workbook.readDecimal("B24")
            , "sas_s1_fert3", workbook.readLabel("A25"), "sas_s1_bag3", workbook.readDecimal("B25")
            , "sas_s1_fert4", workbook.readLabel("A26"), "sas_s1_bag4", workbook.readDecimal("B26")
            , "sas_DAP2_desc", workbook.readLabel("A27"), "sas_DAP2", workbook.readLabel("B27")
            , "sas_s2_fert1", workbook.readLabel("A28"), "sas_s2_bag1", workbook.readDecimal("B28")
            , "sas_s2_fert2", workbook.readLabel("A29"), "sas_s2_bag2", workbook.readDecimal("B29")
            , "sas_s2_fert3", workbook.readLabel("A30"), "sas_s2_bag3", workbook.readDecimal("B30")
            , "sas_DAP3_desc", workbook.readLabel("A31"), "sas_DAP3", workbook.readLabel("B31")
            , "sas_s3_fert1", workbook.readLabel("A32"), "sas_s3_bag1", workbook.readDecimal("B32")
            , "sas_s3_fert2", workbook.readLabel("A33"), "sas_s3_bag2", workbook.readDecimal("B33")
            , "sas_s3_fert3", workbook.readLabel("A34"), "sas_s3_bag3", workbook.readDecimal("B34")

            , "sas_DAP4_desc", workbook.readLabel("A35"), "sas_DAP4", workbook.readLabel("B35")
            , "sas_s4_fert1", workbook.readLabel("A36"), "sas_s4_bag1", workbook.readDecimal("B36")
            , "sas_s4_fert2", workbook.readLabel("A37"), "sas_s4_bag2", workbook.readDecimal("B37")
            , "sas_s4_fert3", workbook.readLabel("A38"), "sas_s4_bag3", workbook.readDecimal("B38")

            , "sas_NuserInputRate", workbook.readFloat("R25")
            , "sas_PuserInputRate", workbook.readFloat("R26")
            , "sas_KuserInputRate", workbook.readFloat("R27")
            , "sas_splitting", workbook.readText("Q28")
            , "sas_percentX", workbook.readFloat("Q29")
            , "sas_fertMode", workbook.readText("Q30")
            , "sas_CFX", workbook.readBool("D21")
        );

        // applySource appends to a split's existing list, so without this clear each refresh would
        // stack the sheet's rows onto those from the previous run.
        sasSplits[0].clearFerts();
        sasSplits[1].clearFerts();
        sasSplits[2].clearFerts();
        sasSplits[3].clearFerts();

        // Split 1 takes four rows and splits 2 to 4 take three each, matching the blocks read
        // above. Rows whose name is blank or "n/a" add nothing.
        applySource(sasSplits[0], "sas_s1_fert1", "sas_s1_bag1");
        applySource(sasSplits[0], "sas_s1_fert2", "sas_s1_bag2");
        applySource(sasSplits[0], "sas_s1_fert3", "sas_s1_bag3");
        applySource(sasSplits[0], "sas_s1_fert4", "sas_s1_bag4");

        applySource(sasSplits[1], "sas_s2_fert1", "sas_s2_bag1");
        applySource(sasSplits[1], "sas_s2_fert2", "sas_s2_bag2");
        applySource(sasSplits[1], "sas_s2_fert3", "sas_s2_bag3");

        applySource(sasSplits[2], "sas_s3_fert1", "sas_s3_bag1");
        applySource(sasSplits[2], "sas_s3_fert2", "sas_s3_bag2");
        applySource(sasSplits[2], "sas_s3_fert3", "sas_s3_bag3");

        applySource(sasSplits[3], "sas_s4_fert1", "sas_s4_bag1");
        applySource(sasSplits[3], "sas_s4_fert2", "sas_s4_bag2");
        applySource(sasSplits[3], "sas_s4_fert3", "sas_s4_bag3");

        // finishSplit runs on each split only after all of its fertilizers have been added.
        sasSplits[0].finishSplit();
        sasSplits[1].finishSplit();
        sasSplits[2].finishSplit();
        sasSplits[3].finishSplit();

        // One total across all four splits together, not one per split.
        float inorg[] = Fertilizer.inorgNutrients(sasSplits);
        setValues("sas_inorgN", inorg[0], "sas_inorgP", inorg[1], "sas_inorgK", inorg[2]);

        System.out.println("calcing SAS NPK and remapping it");
        workbook.writeCells(
            "G25", getFloat("sas_inorgN"), "G26", getFloat("sas_inorgP"), "G27", getFloat("sas_inorgK"));
        // D22 compares G27 with the K rate, so it is read once G27 holds this refresh's K.
        setValues("sas_TooMuchK", workbook.readBool("D22"));
        }

    /**
     * Skips a row whose name reads "n/a", "" or "null". Otherwise it builds a Fertilizer with the
     * bag value as the quantity and appends it to the split's list through setFerts.
     */
    private void applySource(SplitApplication sas, String nameKey, String bagKey)
        {
        if (getString(nameKey).equals("n/a") ||
            getString(nameKey).equals("") ||
            getString(nameKey).equals("null"))
            return;

        System.out.println("source and splitting:" + nameKey + ":" + bagKey + "[" + getString(nameKey) + "] ");

        Fertilizer f = new Fertilizer(engine, nutrientCalc, getString(nameKey), getFloat(bagKey), this);
        sas.setFerts(ServerUtil.appendFert(sas.getFerts(), f));
        }

    /**
     * Rewrites a string for use inside a quoted JavaScript literal. Each control character, quote,
     * backslash, angle bracket, ampersand, and the two line and paragraph separators becomes a
     * backslash followed by u and four lowercase hex digits; everything else is copied. For
     * example, ' becomes backslash u0027 and < becomes backslash u003c. A null argument throws
     * NullPointerException at s.length().
     */
    private static String escapeJsString(String s)
        {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
            }
        return sb.toString();
        }

    /**
     * Blanks the paddy price, then recomputes prices and runs the round trip.
     */
    private void resetProfAn()
        {
        setValues("profAn_paddyPrice", "");
        refreshProfAn();
        }

    /**
     * calcPrices runs first so that the four per-hectare prices written to T38:T41 are current.
     * The paddy price is written to P32 and read back from Q32.
     */
    private void refreshProfAn()
        {
        calcPrices();

        workbook.selectSheet("java DSS");
        workbook.writeCells("P32", getRaw("profAn_paddyPrice"), "T38", getFloat("curNM_inorgPricePerHa"), "T39",
                getFloat("curNM_orgPricePerHa")
            , "T40", getFloat("recNM_inorgPricePerHa"), "T41", getFloat("recNM_orgPricePerHa"));

        setValues("profAn_paddyPrice", workbook.readFloat("Q32"));
        }

    /**
     * Prices the current inorganic splits and organic list, the manure list and the recommended
     * splits for the stored country. Each price is then divided by field size for the per-hectare
     * keys: 600 on 1.5 ha gives 400, and a field size of 0 gives Infinity or NaN.
     */
    @Override
    public final void calcPrices()
        {
        setValues(
            "curNM_inorgPrice", Fertilizer.splitPrice(splitPlan.splits, getString("country"))
            , "curNM_orgPrice", Fertilizer.fertPrice(splitPlan.orgFerts, getString("country"))
            , "recNM_orgPrice", Fertilizer.fertPrice(manureFerts, getString("country"))
            , "recNM_inorgPrice", Fertilizer.splitPrice(sasSplits, getString("country")));
        setValues(
            "curNM_inorgPricePerHa", getFloat("curNM_inorgPrice") / getFloat("currentNM_FieldSizeHa")
            , "curNM_orgPricePerHa", getFloat("curNM_orgPrice") / getFloat("currentNM_FieldSizeHa")
            , "recNM_orgPricePerHa", getFloat("recNM_orgPrice") / getFloat("currentNM_FieldSizeHa")
            , "recNM_inorgPricePerHa", getFloat("recNM_inorgPrice") / getFloat("currentNM_FieldSizeHa"));
        }

    /**
     * Report, summary and export are prepared on every call, before the checks. The method then
     * stops if analyticsSent is set, curNM_FertMatch is not set, the growing environment is not
     * verified, or the N source is "n/a". Otherwise it rebuilds the analytics tables from scratch.
     */
    @Override
    public final void sendAnalytics()
        {
        prepareReport();
        prepareSummary();
        prepareExport();

        if (isSet("analyticsSent")) return;
        if (!isSet("curNM_FertMatch")) return;

        //check SSNM completion
        if (!isSet("ssnm_verifiedGrowingEnv")) return;

        //check source and splitting completion
        if (getString("sas_N_SF").equals("n/a")) return;

        // Clearing first means tables holds only the entries put by this call.
        tables.clear();

        putMain("NERCH_main");

        putGeoTag("NERCH_geoTag");
        putLocalData("NERCH_localdata");

        // Each single-row table starts with the "[entry no]" placeholder, followed by values in a
        // fixed column order; reordering the getEntry calls changes the column layout.
        tables.put("NERCH_settings", new String[][]
            {
                {
                "[entry no]", getEntry("region"), getEntry("province")
                , getEntry("rvar"), getEntry("crop_est")
                , getEntry("gseason"), getEntry("growth_dur")
                , getEntry("seedling_age")
            }
        });

        String current[][] =
            {
                {
                "[entry no]"
                , getEntry("currentNM_FieldSizeHa")
                , engine.formatYield(getFloat("currentNM_FreshYield"))
                , getEntry("currentNM_MoistureContent")
                , getEntry("currentNM_YieldAtMoisture")
                , getEntry("currentNM_splits")
                , getEntry("curNM_inorgN")
                , getEntry("curNM_inorgP")
                , getEntry("curNM_inorgK")
                , getEntry("curNM_orgN")
                , getEntry("curNM_orgP")
                , getEntry("curNM_orgK")
            }
        };

        tables.put("NERCH_ffp", current);

        // buildFertTables returns split rows at index 0 and fertilizer rows at index 1. Both are
        // stored only when there is at least one split row.
        String inorg[][][] = buildFertTables(splitPlan.getInorgFerts(), splitPlan.getOrgFerts())
            , spl[][] = inorg[0],
            f[][]
            = inorg[1];

        if (spl.length != 0)
            {
            tables.put("NERCH_ffp_splits", spl);
            tables.put("NERCH_ffp_fert", f);
            }

        String ssnm[][] =
            {
                {
                "[entry no]"
                , getEntry("ssnm_finalTargetYield"), getEntry("ssnm_residueMgt")
                , getEntry("ssnm_residueMgt_percentRetain"), getEntry("ssnm_manureN")
                , getEntry("ssnm_manureP"), getEntry("ssnm_manureK"), getEntry("ssnm_accountCreds")
                , getEntry("ssnm_finalNres"), getEntry("ssnm_finalPres"), getEntry("ssnm_finalKres")
                , getEntry("ssnm_Ncreds"), getEntry("ssnm_Pcreds"), getEntry("ssnm_Kcreds")
            }
        };

        tables.put("NERCH_SSNM", ssnm);
        // The yield-estimate tables appear only when the user left the target yield blank, which
        // setEstYield ensures by clearing it.
        if (getCell("ssnm_userInputTargetYield").equals("")) //check yield estimation
            {
            String sye[][] =
                {
                    {
                    "[entry no]"
                    , getEntry("ssnm_yldEst_ProbSoil")
                    , getEntry("ssnm_finalTargetYield")
                    , getEntry("ssnm_yldEst_genv")
                }
            };
            tables.put("NERCH_SSNM_EstimateYield", sye);
            // Adds one row per set deficiency flag, in the order Mg, B, Cu, Si, S, Zn. With no
            // flags set, the soil-problem table is left out.
            ArrayList<String[]> list = new ArrayList<String[]>();

            if (isSet("ssnm_yldEst_MagDef")) list.add(new String[]
                {
                "[entry no]", "Magnessium"
                });
            if (isSet("ssnm_yldEst_BDef")) list.add(new String[]
                {
                "[entry no]", "Boron"
                });
            if (isSet("ssnm_yldEst_CuDef")) list.add(new String[]
                {
                "[entry no]", "Copper"
                });
            if (isSet("ssnm_yldEst_SiDef")) list.add(new String[]
                {
                "[entry no]", "Silicone"
                });
            if (isSet("ssnm_yldEst_SDef")) list.add(new String[]
                {
                "[entry no]", "Sulfur"
                });
            if (isSet("ssnm_yldEst_ZnDef")) list.add(new String[]
                {
                "[entry no]", "Zinc"
                });
            if (!list.isEmpty())
                {
                String sp[][] =
                        list.toArray(new String[list.size()][]);
                tables.put("NERCH_SSNM_EstimateYield_SoilProblems", sp);
                }
            }

        // A blank stored by resetPrevCrop is replaced by whatever M26 returns during
        // refreshPrevCrop, and that value is what this check sees.
        if (!getString("prv_crop").equals("n/a")) //check if prev crop is selected
            {
            String prevcrop[][] =
                {
                    {
                    "[entry no]", getEntry("prv_crop"), getEntry("prvCrop_waterAvail")
                    , engine.formatYield(getFloat("prvCrop_yield")), getEntry("prvCrop_MC")
                    , getEntry("prvCrop_yieldAtMC")

                    , getEntry("prvCrop_mgt_retain"), getEntry("prevCrop_inorgN")
                    , getEntry("prevCrop_inorgP"), getEntry("prevCrop_inorgK")
                    , getEntry("prevCrop_orgN"), getEntry("prevCrop_orgP")
                    , getEntry("prevCrop_orgK")
                }
            };
            tables.put("NERCH_SSNM_previousCrop", prevcrop);

            // The previous-crop fertilizer table is built only when at least one of the two lists
            // has entries.
            if (prevCropInorgFerts.length != 0 ||
                prevCropOrgFerts.length != 0)
                {
                String pf[][] = buildCombinedFertTable(prevCropInorgFerts, prevCropOrgFerts);
                tables.put("NERCH_SSNM_previousCrop_fert", pf);
                }
            }

        if (manureFerts.length != 0) //check if manure is applied
            {
            String manure[][] = buildFertTable(manureFerts);
            tables.put("NERCH_SSNM_manure", manure);
            }

        // The response table appears only when the user N residue is blank, which setEstResponse
        // ensures by clearing it.
        if (getCell("ssnm_userInputNres").equals("")) //check estresp
            {
            String er[][] =
                {
                    {
                    "[entry no]"
                    , getEntry("estResp_SoilText")
                    , getEntry("estResp_SoilColor")
                    , getEntry("estResp_OMlev")
                    , getEntry("estResp_Plev")
                    , getEntry("estResp_Klev")
                }
            };
            tables.put("NERCH_SSNM_estimateNPKResponse", er);
            }

        String sas[][] =
            {
                {
                "[entry no]"
                , getEntry("ssnm_NfinRate")
                , getEntry("ssnm_PfinRate")
                , getEntry("ssnm_KfinRate")
                , getEntry("sas_splitting")
                , getEntry("sas_percentX")
            }
        };

        tables.put("NERCH_SourcesSplit", sas);

        // Same index 0 and 1 layout as buildFertTables, taken from the recommended splits.
        String sass[][][] = buildSplitTables(sasSplits)
            , sas_splits[][] = sass[0],
            sas_fert[][]
            = sass[1];

        System.out.println("fertlist length:" + sas_fert.length);
        if (sas_splits.length != 0)
            {
            tables.put("NERCH_SourcesSplit_splits", sas_splits);
            tables.put("NERCH_SourcesSplit_fert", sas_fert);
            }

        String pa[][] = new String[][]
            {

                {
                "[entry no]"
                , getEntry("profAn_paddyPrice")
            }
        };

        tables.put("NERCH_profitAnalysis", pa);
        }

    /**
     * Maps thirteen report codes to NitrogenTablePanel getters and hands any other code to
     * Backend. The cast relies on database being the panel set in the constructor.
     */
    @Override
    public final String getHtml5Value(String code)
        {
        if (code.equals("HTML5_report_SSNMFertTable"))
            return ((NitrogenTablePanel)database).toHtml();
        else if (code.equals("HTML5_recsheet_fertName1"))
            return ((NitrogenTablePanel)database).fertName1();
        else if (code.equals("HTML5_recsheet_fertName2"))
            return ((NitrogenTablePanel)database).fertName2();
        else if (code.equals("HTML5_recsheet_fertName3"))
            return ((NitrogenTablePanel)database).fertName3();

        else if (code.equals("HTML5_recsheet_fertKgPerBag1"))
            return ((NitrogenTablePanel)database).fertKgPerBag1();
        else if (code.equals("HTML5_recsheet_fertKgPerBag2"))
            return ((NitrogenTablePanel)database).fertKgPerBag2();
        else if (code.equals("HTML5_recsheet_fertKgPerBag3"))
            return ((NitrogenTablePanel)database).fertKgPerBag3();

        else if (code.equals("HTML5_recsheet_fertNoBag1"))
            return ((NitrogenTablePanel)database).fertNoBag1();
        else if (code.equals("HTML5_recsheet_fertNoBag2"))
            return ((NitrogenTablePanel)database).fertNoBag2();
        else if (code.equals("HTML5_recsheet_fertNoBag3"))
            return ((NitrogenTablePanel)database).fertNoBag3();

        else if (code.equals("HTML5_recsheet_fertKg1"))
            return ((NitrogenTablePanel)database).fertKg1();
        else if (code.equals("HTML5_recsheet_fertKg2"))
            return ((NitrogenTablePanel)database).fertKg2();
        else if (code.equals("HTML5_recsheet_fertKg3"))
            return ((NitrogenTablePanel)database).fertKg3();

        return super.getHtml5Value(code);
        }

    /**
     * Fills in platformMode, then dispatches. "sub" requests go through the doWhat chain, an
     * unknown doWhat goes to handleOther, and "cmd" goes to handleCmd. Any other type, and any
     * branch that does not return, yields a one-element array holding "". Inputs are positional
     * arrays from p: a short array throws ArrayIndexOutOfBoundsException and a bad number throws
     * NumberFormatException.
     */
    @Override
    public final String[] handleRequest(RequestData r)
        {
        // Checks online, PC, Android and iOS in that order. If none applies, platformMode stays ""
        // and detection repeats on the next request.
        if (getString("platformMode").equals(""))
            {
            if (ServerUtil.online)
                setValues("platformMode", "online");
            else if (ServerUtil.pc)
                setValues("platformMode", "PC");
            else if (ServerUtil.isAndroid())
                setValues("platformMode", "Android");
            else if (ServerUtil.ios)
                setValues("platformMode", "IOS");
            }

        String type = r.get("type"), doWhat = r.get("doWhat");
        if (type.equals("sub"))
            {
            if (doWhat.equals("setCurrentNM"))
                {
                // Eight entries: farmer name, yield, moisture, field size in ha and in the local
                // unit, split count, current split and its DAS. Only the last two are parsed as
                // integers.
                String p[] = r.getArray("p"), farmerName = p[0], currentYield = p[1], moistureContent = p[2]
                    , fieldSizeHa
                        = p[3], fieldSizeUnit = p[4], splitsCount = p[5];
                int split = Integer.parseInt(p[6]), das = Integer.parseInt(p[7]);

                setValues("farmerName", farmerName
                    , "currentNM_FreshYield", currentYield
                    , "currentNM_MoistureContent", moistureContent
                    , "currentNM_FieldSizeHa", fieldSizeHa
                    , "currentNM_FieldSizeLocUnit", fieldSizeUnit
                    , "currentNM_splits", splitsCount

                    , "curNM_cur_split", split
                    , "curNM_cur_split_DAS", das);

                // The DAS reaches splitPlan only for split 1 to splits.length; a split of 0 is
                // stored but changes no DAS.
                if (split > 0 && split <= splitPlan.splits.length)
                    splitPlan.splits[split - 1].setDas(das);

                refreshCurrentNM();
                }
            else if (doWhat.equals("loadFromBackendCurrentNM"))
                {
                // The script is two panel nutrient sections (inorganic, then organic), then the
                // resource script, then the panel's own script, concatenated in that order.
                String script =
                        ((NitrogenTablePanel)database).buildNutrientSection("inorg"
                            , "num_propPoint2:curNM_inorgN", "num_propPoint2:curNM_inorgP"
                            , "num_propPoint2:curNM_inorgK", "#NMinorgFert")
                         + ((NitrogenTablePanel)database).buildNutrientSection("org"
                            , "num_propPoint2:curNM_orgN", "num_propPoint2:curNM_orgP"
                            , "num_propPoint2:curNM_orgK", "#NMorgFert")
                        +

                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendCurrentNM.js"))
                        + ((NitrogenTablePanel)database).toScript();

                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("setCurrentSplit_CurrentNM"))
                {
                setCurrentSplit(Integer.parseInt(r.get("p")));
                }
            else if (doWhat.equals("resetCurrentNM_AreaYield"))
                {
                // Clears only yield and field size, keeping farmer name, moisture and split
                // settings.
                setValues("currentNM_FreshYield", "", "currentNM_FieldSizeHa", "", "currentNM_FieldSizeLocUnit", "");
                refreshCurrentNM();
                }
            else if (doWhat.equals("resetCurrentNM"))
                {
                resetCurrentNM();
                }
            else if (doWhat.equals("check_NMFert"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/check_NMFert.js"));
                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("clearFertSSNMManure")) clearManure();
            else if (doWhat.equals("loadFromBackendSSNM"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendSSNM.js"))
                         +

                        ((NitrogenTablePanel)database).buildSSNMScript();
                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("resetSSNM"))
                {
                resetSSNM();
                }
            else if (doWhat.equals("setSSNM"))
                {
                // Seven entries: target yield, residue method, retained percent, N, P and K
                // residues, and the credit flag.
                String p[] = r.getArray("p"), tgt = p[0], method = p[1], rate = p[2], nRes = p[3], pRes = p[4], kRes = p[5],
                    isAcc = p[6];

                setValues("ssnm_userInputTargetYield", tgt, "ssnm_residueMgt", method, "ssnm_residueMgt_percentRetain"
                    , rate
                    , "ssnm_userInputNres", nRes, "ssnm_userInputPres", pRes, "ssnm_userInputKres", kRes
                    , "ssnm_accountCreds", isAcc);
                refreshSSNM();
                }
            else if (doWhat.equals("setSSNM_genv"))
                {
                // Marks the environment verified and stores it in both keys without a sheet round
                // trip.
                String p = r.get("p");

                setValues("ssnm_verifiedGrowingEnv", true, "ssnm_yldEst_genv", p, "sas_genv", p);
                }
            else if (doWhat.equals("checkSSNM_genv"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/check_GrowingEnv.js"));
                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("setWaterEcol"))
                {
                // Three entries are written to L23:L25 and read back from M23:M25 before the SSNM
                // results are re-read.
                String p[] = r.getArray("p"), waterAvail = p[0], hasKinput = p[1], kInput = p[2];
                setValues("ssnm_verifiedGrowingEnv", true, "ssnm_yldEst_waterAvail", waterAvail, "ssnm_yldEst_hasKinput"
                    , hasKinput, "ssnm_yldEst_waterKinput", kInput);

                workbook.selectSheet("java DSS");
                workbook.writeCells("L23", getString("ssnm_yldEst_waterAvail"), "L24", isTrue("ssnm_yldEst_hasKinput")
                    , "L25", getRaw("ssnm_yldEst_waterKinput"));

                setValues("ssnm_yldEst_waterAvail", workbook.readText("M23")
                    , "ssnm_yldEst_hasKinput", workbook.readBool("M24")
                    , "ssnm_yldEst_waterKinput", workbook.readFloat("M25"));
                refreshSSNM();
                System.out.println(">>setting water ecol");
                }
            else if (doWhat.equals("setSoilText"))
                {
                // After the soil text round trip, the last final residues are copied into the user
                // residue inputs, so refreshSSNM writes them to P20:P22 as if the user had entered
                // them.
                String soilText = r.getArray("p")[0];
                setValues("estResp_SoilText", soilText);

                workbook.selectSheet("java DSS");
                workbook.writeCells("L32", getString("estResp_SoilText"));

                setValues("estResp_SoilText", workbook.readText("M32")

                    , "ssnm_userInputNres", getFloat("ssnm_finalNres")
                    , "ssnm_userInputPres", getFloat("ssnm_finalPres")
                    , "ssnm_userInputKres", getFloat("ssnm_finalKres"));
                refreshSSNM();
                System.out.println(">>setting soil text");
                }
            else if (doWhat.equals("setEstYield"))
                {
                // parseBoolean gives true only for "true" in any letter case; any other text,
                // including "1", gives false.
                String p[] = r.getArray("p");
                boolean bDef = Boolean.parseBoolean(p[0])
                        ,
                        cuDef = Boolean.parseBoolean(p[1]), magDef = Boolean.parseBoolean(p[2])
                        , siDef = Boolean.parseBoolean(p[3])
                        ,
                        sDef = Boolean.parseBoolean(p[4]), znDef = Boolean.parseBoolean(p[5]);
                String probSoil = p[6];

                // Blanking the user target yield lets the sheet's estimate drive the final target,
                // and makes sendAnalytics add the yield-estimate tables.
                setValues(
                    "ssnm_userInputTargetYield", ""
                    , "ssnm_yldEst_BDef", bDef, "ssnm_yldEst_CuDef", cuDef, "ssnm_yldEst_MagDef", magDef
                    , "ssnm_yldEst_SiDef", siDef, "ssnm_yldEst_SDef", sDef, "ssnm_yldEst_ZnDef", znDef
                    , "ssnm_yldEst_ProbSoil", probSoil);

                refreshEstYield();
                }
            else if (doWhat.equals("loadFromBackendEstYield"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendEstYield.js"));
                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("resetEstYield"))
                {
                resetEstYield();
                }
            else if (doWhat.equals("loadFromBackendPrevCrop"))
                {
                // If building the script throws, the trace is printed and the request ends with
                // the empty-string result.
                try
                    {
                    return new String[]
                            {
                            ((NitrogenTablePanel)database).buildPrevCropScript()
                             +

                            Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendPrevCrop.js"))
                            };
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
                }
            else if (doWhat.equals("setPrevCrop"))
                {
                // If reading p or refreshing throws, the trace is printed and the request ends
                // with the empty-string result.
                try
                    {
                    String p[] = r.getArray("p");
                    String prvCrop = p[0];
                    String waterAvail = p[1];
                    String yield = p[2];
                    String moistureContent = p[3];
                    String mgmtRetain = p[4];

                    setValues("prv_crop", prvCrop, "prvCrop_waterAvail", waterAvail, "prvCrop_yield", yield
                        , "prvCrop_MC", moistureContent, "prvCrop_mgt_retain", mgmtRetain);

                    refreshPrevCrop();
                    }
                catch (Exception ex)
                    {
                    ex.printStackTrace();
                    }
                }
            else if (doWhat.equals("resetPrevCrop"))
                {
                resetPrevCrop();
                }
            else if (doWhat.equals("setEstResponse"))
                {
                String p[] = r.getArray("p");
                String soilText = p[0];
                String soilColor = p[1];
                String OMLev = p[2];
                String Plev = p[3];
                String KLev = p[4];

                // Blanking the user residues lets the response answers drive them, and makes
                // sendAnalytics add the response table.
                setValues("estResp_SoilText", soilText, "estResp_SoilColor", soilColor, "estResp_OMlev", OMLev
                    , "estResp_Plev", Plev
                    , "estResp_Klev", KLev
                    , "ssnm_userInputNres", ""
                    , "ssnm_userInputPres", ""
                    , "ssnm_userInputKres", "");
                refreshEstResponse();
                }
            else if (doWhat.equals("loadFromBackendEstResponse"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendEstResponse.js"));
                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("resetEstResponse"))
                {
                resetEstResponse();
                }
            else if (doWhat.equals("setSourceNSplit"))
                {
                // Ten entries: three rates, splitting, percent, mode, then the N, P and K straight
                // sources and the P compound source.
                String p[] = r.getArray("p"), dNRate = p[0], dPRate = p[1], dKRate = p[2], splitting = p[3]
                    , sasPercentX = p[4], sasFertMode = p[5];

                String
                    SF_N = p[6], SF_P = p[7], SF_K = p[8], CF_P = p[9];

                setValues("sas_NuserInputRate", dNRate
                    , "sas_PuserInputRate", dPRate
                    , "sas_KuserInputRate", dKRate
                    , "sas_splitting", splitting
                    , "sas_percentX", sasPercentX
                    , "sas_fertMode", sasFertMode
                    , "sas_N_SF", SF_N
                    , "sas_P_SF", SF_P
                    , "sas_K_SF", SF_K
                    , "sas_P_CF", CF_P
                    );

                refreshSourceNSplit();
                }
            else if (doWhat.equals("setSourceNSplit_DAP"))
                {
                // Stored without a refresh, so the next refreshSourceNSplit replaces sas_DAP1 to
                // sas_DAP3 with the labels in B22, B27 and B31.
                String p[] = r.getArray("p");
                String dap1 = p[0];
                String dap2 = p[1];
                String dap3 = p[2];

                setValues("sas_DAP1", dap1
                    , "sas_DAP2", dap2
                    , "sas_DAP3", dap3);
                }
            else if (doWhat.equals("loadFromBackendSourceNSplit"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendSourceNSplit.js"))
                         +

                        ((NitrogenTablePanel)database).buildSourceScript();

                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("resetSourceNSplit"))
                {
                resetSourceNSplit();
                }
            else if (doWhat.equals("setProfAn"))
                {
                String profAn_paddyPrice = r.getArray("p")[0];

                setValues("profAn_paddyPrice", profAn_paddyPrice);
                refreshProfAn();
                }
            else if (doWhat.equals("loadFromBackendProfAn"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendProfAn.js"));

                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("loadFromBackendProfAn_AgroAn"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendProfAn_AgroAn.js"));

                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("loadFromBackendProfAn_ProfAn"))
                {
                String script =
                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendProfAn_ProfAn.js"));

                return new String[]
                        {
                        script
                        };
                }
            else if (doWhat.equals("resetProfAn"))
                {
                resetProfAn();
                }
            else if (doWhat.equals("resetAll"))
                {
                // Clears the session and marks analytics unsent, then resets the sections in the
                // same order as rebuild, without refreshSetup.
                clearSession();
                setValues("analyticsSent", false);

                resetCurrentNM();
                resetSSNM();
                resetSourceNSplit();
                resetProfAn();
                }
            else if (doWhat.equals("setSettings"))
                {
                // Fifteen entries. The font size is parsed before validation, so non-numeric text
                // throws first, and String.valueOf turns "14" into "14.0" for the validator.
                String p[] = r.getArray("p");
                String weight = p[0], area = p[1], locale = p[2], locName = p[3];
                float fontSize = Float.parseFloat(p[4]);
                String agentName = p[5], agentContact = p[6], server = p[7], region = p[8], province = p[9], gseason = p[10]
                    , rvar = p[11], growth_dur = p[12], crop_est = p[13], seedling_age = p[14];

                if (Fertilizer.validate(
                    weight, "weight", null,
                    area, "area", null,
                    locale, "locale", null,
                    locName, "locationName", null,
                    String.valueOf(fontSize), "fontsize", null,
                    agentName, "agentName", null,
                    agentContact, "agentContact", null,
                    server, "server", null,
                    region, "region", null,
                    province, "province", null,
                    gseason, "gseason", null,
                    rvar, "rvar", null,
                    growth_dur, "growth_dur", null,
                    crop_est, "crop_est", null,
                    seedling_age, "seedling_age", null))
                    {
                    // Runs only after validation passes. nutrientCalc is updated before
                    // refreshSetup writes its units and factors.
                    nutrientCalc.update(weight, area, this);

                    setServer(server);

                    setValues(
                        "weight", weight, "area", area, "agentName", agentName
                        , "agentContact", agentContact, "server", server
                        , "locale", locale, "locationName", locName
                        , "region", region, "province", province
                        , "gseason", gseason, "rvar", rvar, "growth_dur", growth_dur, "crop_est", crop_est
                        ,
                            "seedling_age", seedling_age
                    );

                    language.setLocale(locale);
                    setFontSize(fontSize);
                    refreshSetup();
                    }
                }
            else if (doWhat.equals("loadFromBackendSettings"))
                {
                // Two dropdowns filled from sheet columns Y and AA, followed by the settings
                // script.
                String loaded =
                            database.buildDropdown("#m1t1dd2", "java DSS", "Y2", 46, true)
                         + database.buildDropdown("#m1t1dd5", "java DSS", "AA2", 46, true)
                        +

                        Fertilizer.readAll(ServerUtil.openResource("/obbemex/HTML5/loadFromBackendSettings.js"));

                return new String[]
                        {
                        loaded
                        };
                }
            else if (doWhat.equals("load_settingList"))
                {
                String loaded =
                        database.buildDropdown("#m1t1dd1", "java DSS", "X43", 5, true)
                         + database.buildDropdown("#m1t1dd3", "java DSS", "X49", 2, true)
                        + database.buildDropdown("#m1t1dd4", "java DSS", "X69", 2, true)
                        + database.buildDropdown("#m1t1dd6", "java DSS", "X52", 7, true)
                        + database.buildDropdown("#m1t1dd7", "java DSS", "X60", 8, true)

                        + ((NitrogenTablePanel)database).buildSelect("#m1t1dd8", "area")
                        + ((NitrogenTablePanel)database).buildSelect("#m1t1dd9", "weight")
                        + ((NitrogenTablePanel)database).buildSelect("#m1t1dd10", "locales")

                        + ((NitrogenTablePanel)database).buildMultiSelect("#m1t3dd1", null, new String[]
                            {
                            "orgUnit_cart", "orgUnit_troll"
                            }
                            , new boolean[0]);

                return new String[]
                        {
                        loaded
                        };
                }
            else if (doWhat.equals("load_settingList_area"))
                {
                String loaded = ((NitrogenTablePanel)database).buildSelect("#m1t1dd8", "area");

                return new String[]
                        {
                        loaded
                        };
                }
            else if (doWhat.equals("load_settingList_weight"))
                {
                String loaded = ((NitrogenTablePanel)database).buildSelect("#m1t1dd9", "weight");

                return new String[]
                        {
                        loaded
                        };
                }
            else if (doWhat.equals("setOrgConv") || doWhat.equals("loadFromBackendOrgConv"))
                {
                // organic conversion requests are accepted without any action
                }
            else if (doWhat.equals("fert"))
                {
                // p[0] picks organic or inorganic. With three entries and a blank p[2], general
                // options for p[1] are built. Otherwise the options are filtered by a mask chosen
                // from p[2]: msgSN gives 1,0,0, msgSP 0,1,0, msgSK 0,0,1 and msgNPK 1,1,1. Any
                // other code gives twelve values: three groups of 1,1,1, each followed by -1. Two
                // entries build an option list, and other lengths return "".
                String p[] = r.getArray("p");
                boolean
                    isOrg = Boolean.parseBoolean(p[0]);
                String msg;
                if (p.length == 3)
                    {
                    msg = p[2].equals("") ?
                          ((NitrogenTablePanel)database).buildFertOptions(isOrg, p[1])
                        :
                          ((NitrogenTablePanel)database).buildFertOptionsFor(isOrg, p[1], p[2]
                            , p[2].equals("msgSN") ? new int[]
                                {
                                1
                                , 0
                                , 0
                            } :
                              p[2].equals("msgSP") ? new int[]
                        {
                            0, 1, 0
                            }
                            : p[2].equals("msgSK") ? new int[]
                        {
                            0, 0, 1
                            }
                            : p[2].equals("msgNPK") ? new int[]
                        {
                            1, 1, 1
                            }
                            : new int[]
                        {
                            1, 1, 1
                            , -1
                            , 1, 1, 1
                            , -1
                            , 1, 1, 1
                            ,
                                -1
                                }
                          );
                    return new String[]
                            {
                            msg
                            };
                    }
                else if (p.length == 2)
                    {
                    msg = ((NitrogenTablePanel)database).buildFertOptionList(isOrg, p[1]);

                    return new String[]
                            {
                            msg
                            };
                    }
                }
            else if (doWhat.equals("getFertNoBag"))
                {
                String p[] = r.getArray("p");

                // The list is chosen from p[0], p[1] and p[3]. With "curNM", p[1] == "1" picks the
                // organic list; any other p[1] picks the inorganic split p[3], counted from 1.
                // With "SSNMprevCrop", p[1] == "1" picks the organic list, else the inorganic one.
                // Any other p[0] falls through to manureFerts.
                Fertilizer ferts[] = p[0].equals("curNM") ?
                                         (
                                         p[1].equals("1") ?
                                         splitPlan.getOrgFerts()
                                     : splitPlan.getInorgFerts()[Integer.parseInt(p[3]) - 1].getFerts())

                                     :

                                     (
                                     p[0].equals("SSNMprevCrop") ?
                                     (
                                     p[1].equals("1") ?
                                     prevCropOrgFerts : prevCropInorgFerts)

                                     :

                                     manureFerts);
                // Sums the nutrient named by p[2] over the chosen list. p[4] is escaped because it
                // sits inside a single-quoted script string; an amount of 12.5 yields .val('12.5')
                // between the two initiated toggles.
                float amnt = ServerUtil.sumNutrient(ferts, p[2]);

                String
                    msg = "initiated=false;\n"
                        + "$('" + escapeJsString(p[4]) +
                        "').val('" + amnt + "');\n"
                        +
                        "initiated=true;\n";

                return new String[]
                        {
                        msg
                        };
                }
            else if (doWhat.equals("loadFertData"))
                {
                String msg = ((NitrogenTablePanel)database).buildFertData(r.get("p"));

                return new String[]
                        {
                        msg
                        };
                }
            else if (doWhat.equals("addToFertList"))
                {
                String p[];
                // curNM uses p[4] as the tab, p[2] as the name and p[3] as the quantity.
                // SSNMprevCrop treats p[1] "1" as organic. Any other p[0] adds nothing.
                if ((p = r.getArray("p"))[0].equals("curNM"))
                    {
                    addCurrentFert(p[4], p[2], Float.parseFloat(p[3]));
                    }
                else if (p[0].equals("SSNMprevCrop"))
                    {
                    addPrevCropFert(p[2], Float.parseFloat(p[3]), p[1].equals("1"));
                    }
                else if (p[0].equals("SSNMmanure"))
                    {
                    addManureFert(p[2], Float.parseFloat(p[3]));
                    }
                }
            else if (doWhat.equals("settingsFertTable"))
                {
                String p[];
                // p[0] picks organic or inorganic and p[1] is passed on as the currency.
                boolean isOrg = Boolean.parseBoolean((p = r.getArray("p"))[0]);
                String currency = p[1];

                String msg = ((NitrogenTablePanel)database).buildSettingsFertTable(isOrg, currency);

                return new String[]
                        {
                        msg
                        };
                }
            else if (doWhat.equals("FertSaveOp"))
                {
                System.out.println("save fert attempt");
                String p[] = r.getArray("p");

                // p[0] and p[14] are passed as text and p[1] to p[13] are parsed as floats, so one
                // bad number throws before saveFert runs.
                Fertilizer.saveFert(
                    p[0]
                    , Float.parseFloat(p[1])
                    , Float.parseFloat(p[2])
                    , Float.parseFloat(p[3])
                    , Float.parseFloat(p[4])
                    , Float.parseFloat(p[5])

                    , Float.parseFloat(p[6])
                    , Float.parseFloat(p[7])
                    , Float.parseFloat(p[8])

                    , Float.parseFloat(p[9])
                    , Float.parseFloat(p[10])
                    , Float.parseFloat(p[11])
                    , Float.parseFloat(p[12])
                    , Float.parseFloat(p[13])
                    , p[14]
                );
                }
            else if (doWhat.equals("FerDelOp"))
                {
                // The raw p value is passed to deleteFert unchanged.
                deleteFert(r.get("p"));
                }
            else return handleOther(r);
            }
        else if (type.equals("cmd"))
            {
            return handleCmd(r);
            }
        return new String[]
            {
            ""
            };
        }
    }
