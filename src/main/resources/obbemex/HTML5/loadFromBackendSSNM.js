// Target yield: the stored inputs and the computed rates.
initiated = false;
put({
    ssnm_userInputTargetYield: '[str_prop:ssnm_userInputTargetYield]',
    ssnm_residueMgt: '[str_prop:ssnm_residueMgt]',
    ssnm_residueMgt_percentRetain: '[str_prop:ssnm_residueMgt_percentRetain]',
    ssnm_userInputNres: '[str_prop:ssnm_userInputNres]',
    ssnm_userInputPres: '[str_prop:ssnm_userInputPres]',
    ssnm_userInputKres: '[str_prop:ssnm_userInputKres]',
    ssnm_accountCreds: '[str_prop:ssnm_accountCreds]',
    ssnm_yldEst_genv: '[str_prop:ssnm_yldEst_genv]',
    ssnm_yldEst_waterAvail: '[str_prop:ssnm_yldEst_waterAvail]',
    ssnm_yldEst_hasKinput: '[str_prop:ssnm_yldEst_hasKinput]',
    ssnm_yldEst_waterKinput: '[str_prop:ssnm_yldEst_waterKinput]',
    ssnm_finalTargetYield: '[num_propPoint2:ssnm_finalTargetYield]',
    ssnm_finalTargetYieldLocal: '[num_propPoint2:ssnm_finalTargetYieldLocal]',
    ssnm_finalNres: '[num_propPoint2:ssnm_finalNres]',
    ssnm_finalPres: '[num_propPoint2:ssnm_finalPres]',
    ssnm_finalKres: '[num_propPoint2:ssnm_finalKres]',
    ssnm_Ncreds: '[num_propPoint2:ssnm_Ncreds]',
    ssnm_Pcreds: '[num_propPoint2:ssnm_Pcreds]',
    ssnm_Kcreds: '[num_propPoint2:ssnm_Kcreds]',
    ssnm_NinitRate: '[num_propPoint2:ssnm_NinitRate]',
    ssnm_PinitRate: '[num_propPoint2:ssnm_PinitRate]',
    ssnm_KinitRate: '[num_propPoint2:ssnm_KinitRate]',
    ssnm_NfinRate: '[num_propPoint2:ssnm_NfinRate]',
    ssnm_PfinRate: '[num_propPoint2:ssnm_PfinRate]',
    ssnm_KfinRate: '[num_propPoint2:ssnm_KfinRate]',
    ssnm_manureN: '[num_propPoint2:ssnm_manureN]',
    ssnm_manureP: '[num_propPoint2:ssnm_manureP]',
    ssnm_manureK: '[num_propPoint2:ssnm_manureK]',
    ssnm_manure_t: '[num_propPoint2:ssnm_manure_t]'
});
initiated = true;
