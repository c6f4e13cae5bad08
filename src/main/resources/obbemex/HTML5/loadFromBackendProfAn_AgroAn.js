// Current against recommended: total N, P, K (inorganic + organic or manure) and yield.
put3('agN', +'[num_propPoint2:curNM_inorgN]' + +'[num_propPoint2:curNM_orgN]',
    +'[num_propPoint2:sas_inorgN]' + +'[num_propPoint2:ssnm_manureN]');
put3('agP', +'[num_propPoint2:curNM_inorgP]' + +'[num_propPoint2:curNM_orgP]',
    +'[num_propPoint2:sas_inorgP]' + +'[num_propPoint2:ssnm_manureP]');
put3('agK', +'[num_propPoint2:curNM_inorgK]' + +'[num_propPoint2:curNM_orgK]',
    +'[num_propPoint2:sas_inorgK]' + +'[num_propPoint2:ssnm_manureK]');
put3('agY', +'[num_propPoint2:currentNM_YieldAtMoisture]', +'[num_propPoint2:ssnm_finalTargetYield]');
