const test = require('node:test'), assert = require('node:assert'), { JSDOM } = require('jsdom');
const reader = require('fs').readFileSync(__dirname + '/../src/main/assets/market-reader.js', 'utf8');
const url = 'https://allegro.pl/oferta/rower-123';

function read(body) {
  const { window } = new JSDOM(body, { url, runScripts: 'outside-only' });
  let packet;
  window.SnajperMarketMessages = { postMessage: data => { packet = JSON.parse(data); } };
  window.eval(reader + '\nwindow.__snajperReadMarket("r1");');
  return packet;
}

test('an auction gives its data', () => assert.deepStrictEqual(
  read('<h1> Rower </h1><span itemprop="price">1 234,50 zł</span><meta itemprop="priceCurrency" content="PLN"><button>Licytuj</button>'),
  { request: 'r1', href: url, data: { isAuction: true, url, title: 'Rower', price: 1234.5, currency: 'PLN' } }));

test('a buy-now offer gives no data and no reason', () => assert.deepStrictEqual(
  read('<h1>Rower</h1><meta itemprop="price" content="99.00"><button>Kup teraz</button>'), { request: 'r1', href: url, data: null }));
