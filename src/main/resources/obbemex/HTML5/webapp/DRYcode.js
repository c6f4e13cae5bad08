// The page is generic: each control names its requests in data attributes.
//   data-do="doWhat token token|doWhat ..."  sent in order on click,
//   data-chg (same form) on change, data-load when a section opens, data-leave when it is left.
// A token is the id of a control whose value is sent, or "=text" for the text itself.
// After data-do or data-chg the open section reloads, unless the control has data-keep.

// Answers set this false while they fill values, so change handlers send nothing meanwhile.
var initiated = true;
var cur; // selector of the open section

// Send one request, eval its answer (JavaScript) in global scope, then go on even on failure.
function send(type, doWhat, p, then) {
    $.ajax({url: 'NERCH', data: {type: type, doWhat: doWhat, p: p}, traditional: true,
            dataType: 'text', cache: false})
        .done(function (text) {
            try {
                (0, eval)(text);
            } catch (e) {
                initiated = true; // a broken answer must not block the change handlers
                console.error(doWhat, e);
            }
        })
        .always(function () {
            if (then) then();
        });
}

// Token values: a checkbox gives "true"/"false"; data-def stands in for an empty value.
function vals(tokens) {
    return $.map(tokens, function (t) {
        if (t[0] == '=') return t.slice(1);
        var el = $('#' + t), v = el.is(':checkbox') ? '' + el.prop('checked') : el.val();
        return (v == null || v === '') ? (el.attr('data-def') || '') : v;
    });
}

// Requests run one after another: an answer may fill a list that the next request reads.
function run(list, then) {
    var specs = (list || '').split('|');
    (function next() {
        if (!specs.length) return then && then();
        var t = $.trim(specs.shift()).split(/\s+/);
        if (!t[0]) return next();
        send('sub', t[0], vals(t.slice(1)), next);
    })();
}

function reload() {
    run($(cur).attr('data-load'));
}

function reloadAll() {
    run($('section').map(function () { return $(this).attr('data-load'); }).get().join('|'));
}

function act(el, name) {
    run(el.attr(name), el.is('[data-keep]') ? null : reload);
}

// Open a section: first the checks of the one left, then the loads of the new one.
function show(id) {
    var leave = $(cur).attr('data-leave');
    cur = '#' + id;
    $('section').hide();
    $(cur).show();
    run([leave, $(cur).attr('data-load')].join('|'));
}

// Show stored values by key: checkboxes get their state, controls their value,
// other elements (by id or class) the text.
function put(o) {
    $.each(o, function (k, v) {
        $('#' + k + ', .' + k).each(function () {
            var el = $(this);
            if (el.is(':checkbox')) el.prop('checked', v == 'true');
            // a list keeps its first option for a value it does not hold (a unit not set yet)
            else if (el.is('select') && !$.grep(el.prop('options'), function (o) { return o.value == v; }).length) return;
            else if (el.is('input, select')) el.val(v);
            else el.text(/^-?(NaN|Infinity)$/.test(v) ? '-' : v);
        });
    });
}

// Two decimals; "-" for a missing value or a division by zero.
function f2(x) {
    return isFinite(x) ? x.toFixed(2) : '-';
}

// The three cells of a comparison row: current, recommended, difference.
function put3(id, a, b) {
    $('#' + id + ' td').each(function (i) {
        $(this).text(f2([a, b, b - a][i]));
    });
}

$(function () {
    // The 13 number fields of the fertilizer form (FertSaveOp p[1]..p[13]).
    $.each('N %,P %,K %,Mg %,S %,Zn %,B %,Cu %,Si %,Ca %,Fe %,kg per bag,price per bag'.split(','),
        function (i, t) {
            $('#fert14').parent().before('<label>' + t + ' <input id="fert' + (i + 1)
                + '" type="number" data-def="0"></label>');
        });
    // One nav button per section, named after its heading.
    $('section').each(function () {
        var id = this.id;
        $('<button>').text($('h2', this).text()).click(function () { show(id); }).appendTo('nav');
    });
    $(document)
        .on('click', '[data-do]', function () { act($(this), 'data-do'); })
        .on('change', '[data-chg]', function () { if (initiated) act($(this), 'data-chg'); });
    show('sA');
});
