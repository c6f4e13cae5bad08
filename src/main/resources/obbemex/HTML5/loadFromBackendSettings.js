// Settings: show the stored values (the server fills the province and duration lists before this).
initiated = false;
put({
    m1t1dd9: '[str_prop:weight]', m1t1dd8: '[str_prop:area]', m1t1dd10: '[str_prop:locale]',
    locationName: '[str_prop:locationName]', fontSize: '[str_prop:fontSize]',
    agentName: '[str_prop:agentName]', agentContact: '[str_prop:agentContact]', server: '[str_prop:server]',
    m1t1dd1: '[str_prop:region]', m1t1dd2: '[str_prop:province]', m1t1dd3: '[str_prop:gseason]',
    m1t1dd4: '[str_prop:rvar]', m1t1dd5: '[str_prop:growth_dur]', m1t1dd6: '[str_prop:crop_est]',
    m1t1dd7: '[str_prop:seedling_age]', currency: '[str_prop:currency]'
});
// 0 or less keeps the browser's size
if (+'[str_prop:fontSize]' > 0) $('body').css('font-size', '[str_prop:fontSize]px');
initiated = true;
