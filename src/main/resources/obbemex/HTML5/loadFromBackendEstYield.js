// Yield estimate: the deficiency flags, problem soil and the resulting target yield.
initiated = false;
put({
    ssnm_yldEst_BDef: '[str_prop:ssnm_yldEst_BDef]',
    ssnm_yldEst_CuDef: '[str_prop:ssnm_yldEst_CuDef]',
    ssnm_yldEst_MagDef: '[str_prop:ssnm_yldEst_MagDef]',
    ssnm_yldEst_SiDef: '[str_prop:ssnm_yldEst_SiDef]',
    ssnm_yldEst_SDef: '[str_prop:ssnm_yldEst_SDef]',
    ssnm_yldEst_ZnDef: '[str_prop:ssnm_yldEst_ZnDef]',
    ssnm_yldEst_ProbSoil: '[str_prop:ssnm_yldEst_ProbSoil]',
    ssnm_finalTargetYield: '[num_propPoint2:ssnm_finalTargetYield]'
});
initiated = true;
