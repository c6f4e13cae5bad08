// The yield estimate needs a growing environment.
var genv = '[str_prop:ssnm_yldEst_genv]';
$('#genvWarn').text(genv == '' || genv == 'n/a' ? 'Target yield: please confirm the growing environment.' : '');
