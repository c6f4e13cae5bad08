// Previous crop: the stored inputs and its nutrients.
initiated = false;
put({
    prv_crop: '[str_prop:prv_crop]',
    prvCrop_waterAvail: '[str_prop:prvCrop_waterAvail]',
    prvCrop_yield: '[str_prop:prvCrop_yield]',
    prvCrop_MC: '[str_prop:prvCrop_MC]',
    prvCrop_mgt_retain: '[str_prop:prvCrop_mgt_retain]',
    prvCrop_yieldAtMC: '[num_propPoint2:prvCrop_yieldAtMC]',
    prvCrop_osr: '[str_prop:prvCrop_osr]',
    prevCrop_inorgN: '[num_propPoint2:prevCrop_inorgN]',
    prevCrop_inorgP: '[num_propPoint2:prevCrop_inorgP]',
    prevCrop_inorgK: '[num_propPoint2:prevCrop_inorgK]',
    prevCrop_orgN: '[num_propPoint2:prevCrop_orgN]',
    prevCrop_orgP: '[num_propPoint2:prevCrop_orgP]',
    prevCrop_orgK: '[num_propPoint2:prevCrop_orgK]'
});
initiated = true;
