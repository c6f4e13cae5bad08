// Sources and splitting: the stored inputs, default sources, totals and warnings.
initiated = false;
put({
    sas_NuserInputRate: '[str_prop:sas_NuserInputRate]',
    sas_PuserInputRate: '[str_prop:sas_PuserInputRate]',
    sas_KuserInputRate: '[str_prop:sas_KuserInputRate]',
    sas_splitting: '[str_prop:sas_splitting]',
    sas_percentX: '[str_prop:sas_percentX]',
    sas_fertMode: '[str_prop:sas_fertMode]',
    sasNSF: '[str_prop:sas_N_SF]',
    sasPSF: '[str_prop:sas_P_SF]',
    sasKSF: '[str_prop:sas_K_SF]',
    sasPCF: '[str_prop:sas_P_CF]',
    sas_DAP1: '[str_prop:sas_DAP1]',
    sas_DAP2: '[str_prop:sas_DAP2]',
    sas_DAP3: '[str_prop:sas_DAP3]',
    sas_N_Sing: '[str_prop:sas_N_Sing]',
    sas_K_Sing: '[str_prop:sas_K_Sing]',
    sas_NK_NKF: '[str_prop:sas_NK_NKF]',
    sas_inorgN: '[num_propPoint2:sas_inorgN]',
    sas_inorgP: '[num_propPoint2:sas_inorgP]',
    sas_inorgK: '[num_propPoint2:sas_inorgK]'
});
$('#sasWarn').text(
    ('[str_prop:sas_CFX]' == 'true' ? 'The compound gives more N than the share of the first application. ' : '')
    + ('[str_prop:sas_TooMuchK]' == 'true' ? 'Too much K.' : ''));
initiated = true;
