// The fertilizers must match the number of splits.
$('#nmWarn').text('[str_prop:curNM_FertMatch]' == 'true' ? ''
    : 'Current practice: the fertilizers do not match the number of splits.');
