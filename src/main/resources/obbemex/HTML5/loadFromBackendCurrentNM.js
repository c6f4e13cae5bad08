// Current practice: the stored inputs and results.
initiated = false;
put({
    farmerName: '[str_prop:farmerName]',
    currentNM_FreshYield: '[str_prop:currentNM_FreshYield]',
    currentNM_MoistureContent: '[str_prop:currentNM_MoistureContent]',
    currentNM_FieldSizeHa: '[str_prop:currentNM_FieldSizeHa]',
    currentNM_FieldSizeLocUnit: '[str_prop:currentNM_FieldSizeLocUnit]',
    currentNM_splits: '[str_prop:currentNM_splits]',
    curNM_cur_split: '[str_prop:curNM_cur_split]',
    curNM_cur_split_DAS: '[str_prop:curNM_cur_split_DAS]',
    currentNM_YieldAtMoisture: '[num_propPoint2:currentNM_YieldAtMoisture]',
    curNM_org_t: '[num_propPoint2:curNM_org_t]'
});
initiated = true;
