// Nutrient response: the soil inputs and the resulting responses and rates.
initiated = false;
put({
    estResp_SoilText: '[str_prop:estResp_SoilText]',
    estResp_SoilColor: '[str_prop:estResp_SoilColor]',
    estResp_OMlev: '[str_prop:estResp_OMlev]',
    estResp_Plev: '[str_prop:estResp_Plev]',
    estResp_Klev: '[str_prop:estResp_Klev]',
    ssnm_finalNres: '[num_propPoint2:ssnm_finalNres]',
    ssnm_finalPres: '[num_propPoint2:ssnm_finalPres]',
    ssnm_finalKres: '[num_propPoint2:ssnm_finalKres]',
    ssnm_NfinRate: '[num_propPoint2:ssnm_NfinRate]',
    ssnm_PfinRate: '[num_propPoint2:ssnm_PfinRate]',
    ssnm_KfinRate: '[num_propPoint2:ssnm_KfinRate]'
});
initiated = true;
