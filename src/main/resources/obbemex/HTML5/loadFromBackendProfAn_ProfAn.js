// Per ha: cost of fertilizer, returns (t/ha * 1000 * price per kg) and profit, current and recommended.
(function (price, cost0, cost1, yield0, yield1) {
    var ret0 = yield0 * 1000 * price, ret1 = yield1 * 1000 * price;
    put3('paCost', cost0, cost1);
    put3('paRet', ret0, ret1);
    put3('paProfit', ret0 - cost0, ret1 - cost1);
})(+'[num_propPoint2:profAn_paddyPrice]',
    +'[num_propPoint2:curNM_inorgPricePerHa]' + +'[num_propPoint2:curNM_orgPricePerHa]',
    +'[num_propPoint2:recNM_inorgPricePerHa]' + +'[num_propPoint2:recNM_orgPricePerHa]',
    +'[num_propPoint2:currentNM_YieldAtMoisture]', +'[num_propPoint2:ssnm_finalTargetYield]');
