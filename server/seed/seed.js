// Replaces the Parse Server's Company, Route and Locations objects with the seed data below,
// through the REST API with the master key. Icons are the PNG files beside this script.
const fs = require('fs');
const path = require('path');
const config = require('../config');

const headers = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
};

// Route names are what the transit feed (stubs/transit/buses.json) calls the routes.
const companies = [
  {
    name: 'bedrock',
    systemId: 4,
    routes: [
      { routeId: 'Red Line', routeColorHex: 'E53935', icon: 'route_red.png' },
      { routeId: 'Green Line', routeColorHex: '2E7D32', icon: 'route_green.png' },
      { routeId: 'Gold Loop', routeColorHex: 'F9A825', icon: 'route_gold.png' },
    ],
    stops: [
      { CommonName: 'Campus Martius', lat: 42.3316, lon: -83.0466, routes: ['Red Line'] },
      { CommonName: 'Greektown', lat: 42.3355, lon: -83.0416, routes: ['Red Line'] },
      { CommonName: 'Grand Circus Park', lat: 42.3363, lon: -83.0508, routes: ['Green Line'] },
      { CommonName: 'Cobo Center', lat: 42.3288, lon: -83.0512, routes: ['Green Line'] },
      { CommonName: 'Riverwalk', lat: 42.3283, lon: -83.0406, routes: ['Gold Loop', 'Green Line'] },
    ],
    places: [
      { CommonName: 'Bedrock Office', lat: 42.3330, lon: -83.0474, icon: 'office.png' },
      { CommonName: 'Parking Garage', lat: 42.3351, lon: -83.0486, icon: 'garage.png' },
    ],
  },
  {
    name: 'gptrolley',
    systemId: 7,
    routes: [
      { routeId: 'Trolley East', routeColorHex: '#8E24AA', icon: 'route_purple.png' },
      { routeId: 'Trolley West', routeColorHex: '#00897B', icon: 'route_teal.png' },
    ],
    stops: [
      { CommonName: 'Village Square', lat: 42.3875, lon: -82.9110, routes: ['Trolley East'] },
      { CommonName: 'Kercheval Place', lat: 42.3920, lon: -82.9050, routes: ['Trolley West'] },
    ],
    places: [{ CommonName: 'Trolley Barn', lat: 42.3901, lon: -82.9135, icon: 'garage.png' }],
  },
];

async function call(method, url, body, contentType = 'application/json') {
  const response = await fetch(`${config.serverURL}${url}`, {
    method,
    headers: { ...headers, 'Content-Type': contentType },
    body: body === undefined ? undefined : contentType === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await response.json();
  if (!response.ok) {
    throw new Error(`${method} ${url}: ${response.status} ${JSON.stringify(json)}`);
  }
  return json;
}

async function clear(className) {
  for (;;) {
    const { results } = await call('GET', `/classes/${className}?limit=100&keys=objectId`);
    if (results.length === 0) {
      return;
    }
    for (const o of results) {
      await call('DELETE', `/classes/${className}/${o.objectId}`);
    }
  }
}

const uploaded = {};
async function file(name) {
  if (!uploaded[name]) {
    const data = fs.readFileSync(path.join(__dirname, name));
    const { name: stored } = await call('POST', `/files/${name}`, data, 'image/png');
    uploaded[name] = { __type: 'File', name: stored };
  }
  return uploaded[name];
}

async function create(className, fields) {
  return (await call('POST', `/classes/${className}`, fields)).objectId;
}

async function main() {
  for (const className of ['Locations', 'Route', 'Company']) {
    await clear(className);
  }
  for (const company of companies) {
    const companyId = await create('Company', { name: company.name, systemId: company.systemId });
    const pointer = { __type: 'Pointer', className: 'Company', objectId: companyId };
    const routeIds = {};
    for (const route of company.routes) {
      routeIds[route.routeId] = await create('Route', {
        companyId,
        routeId: route.routeId,
        routeColorHex: route.routeColorHex,
        routeIcon: await file(route.icon),
        active: true,
      });
    }
    // Stops carry the Route objectIds they serve; company locations have no routeIds.
    for (const location of [...company.stops, ...company.places]) {
      const fields = {
        company: pointer,
        CommonName: location.CommonName,
        locationLat: location.lat,
        locationLon: location.lon,
        icon: await file(location.icon || 'stop.png'),
      };
      if (location.routes) {
        fields.routeIds = location.routes.map((name) => routeIds[name]);
      }
      await create('Locations', fields);
    }
    console.log(`seeded ${company.name}: ${company.routes.length} routes, ${company.stops.length} stops, ${company.places.length} company locations`);
  }
}

main().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
