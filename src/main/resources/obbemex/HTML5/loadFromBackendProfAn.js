// Profit: the grain price and the currency.
initiated = false;
put({profAn_paddyPrice: '[str_prop:profAn_paddyPrice]', currency: '[str_prop:currency]'});
initiated = true;
